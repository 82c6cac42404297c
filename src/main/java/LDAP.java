/*
 * Decides an LDAP user's access level from six command-line arguments and reports it through the
 * exit status: 0 for the admin group, 1 for the power group, 2 for every other outcome, each 2
 * printed with a reason. main builds the user's DN, binds with the given password, and then calls
 * testGroupOwnership first for the admin group and then for the power group. testGroupOwnership
 * accepts either a memberUid value equal to the bare user name or a member value equal to the full
 * DN.
 */
import java.util.Hashtable;

import javax.naming.AuthenticationException;
import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;

public class LDAP {

    public static void main(String[] args) throws NamingException {
        if(args.length != 6){
            System.err.println("Servono 6 parametri");
            System.exit(-1);
        }
        
        String LDAP_SERVER = args[0];
        String USER = args[1];
        String ADMIN = args[2];
        String POWER = args[3];
        String IN_USER = args[4];
        String PASSWORD = args[5];        
        try{
            // The bind DN is the login name as the cn under the base from args[1]; for example
            // IN_USER "jdoe" and base "ou=users,dc=lan" give "cn=jdoe,ou=users,dc=lan".
            USER = "cn="+IN_USER+","+USER;
            Hashtable env = new Hashtable();
            env.put(Context.INITIAL_CONTEXT_FACTORY,
                    "com.sun.jndi.ldap.LdapCtxFactory");
            env.put(Context.PROVIDER_URL, LDAP_SERVER);
            env.put(Context.SECURITY_PRINCIPAL, USER);
            // An empty password is rejected before any connection, with the same message and exit
            // code as a failed bind, because a simple bind with an empty password can be accepted
            // by a server as an unauthenticated bind.
            if(PASSWORD.length() == 0){
                System.out.println("invalid credentials");
                System.exit(2);
            }
            env.put(Context.SECURITY_CREDENTIALS, PASSWORD);
            if(LDAP_SERVER.startsWith("ldaps://")){
                env.put(Context.SECURITY_PROTOCOL, "ssl");
            }
        
            // Creating the context performs the bind. Wrong credentials raise
            // AuthenticationException, and other failures, such as an unreachable host, fall
            // through to the generic catch.
            DirContext ctx = new InitialDirContext(env);
        
            // Check if user is admin; if so exit with 0
            if(testGroupOwnership(ctx, ADMIN, IN_USER, USER)) {
                System.exit(0);
            }
            
            // Check if user is power; if so exit with 1
            if(testGroupOwnership(ctx, POWER, IN_USER, USER)) {
                System.exit(1);
            }
                       
	    } catch (AuthenticationException e) {
	        System.out.println("invalid credentials");
                System.exit(2);
	    } catch (Exception e) {
	        System.out.println("server unavailable");
                System.exit(2);
	    }
        
        // Reached when the bind succeeded but neither group lists the user.
        System.out.println("access not granted");
        System.exit(2);
              
   }

    /**
     * A null or empty group name counts as not a member, so an empty admin or power argument skips
     * that check. A NamingException from the lookup is not caught here and ends in main as "server
     * unavailable".
     */
    private static boolean testGroupOwnership(DirContext ctx, String group, 
            String IN_USER, String USER) throws NamingException {
        if(group == null || group.length() == 0) {
            return false;
        }
        Attributes attrs = (ctx.getAttributes(group));
        
        // Get memberUid attribute
        Attribute ldap = attrs.get("memberUid");
        if(ldap != null) {
            NamingEnumeration users = ldap.getAll();
            while (users.hasMore()) {
                Object u = users.next();
                // equals on the raw value is case-sensitive and matches only a value equal to the
                // bare login name.
                if (u.equals(IN_USER)) {
                    return true;
                }
            }            
        }
        
        //Microsoft AD dosent have memberUid...
        ldap = attrs.get("member");
        if(ldap != null) {
            NamingEnumeration users = ldap.getAll();
            while (users.hasMore()) {
                // A member value that is not a String throws ClassCastException, which main
                // reports as "server unavailable".
                String u = (String) users.next();
                // The DN is compared as text, ignoring case only, so "CN=jdoe,..." matches but a
                // DN written with spaces after its commas does not.
                if (u.equalsIgnoreCase(USER)) {
                    return true;
                }
            }            
        }
        return false;
    }
    
}

// Build helper of the vcsim stand-in: lists the data types of vijava (the vSphere client library the
// project uses) with their fields, one "Type field field..." per line, so that the simulator can leave
// out what vijava cannot read.
// Run: java -cp vijava-5.1.jar VijavaFields.java vijava-5.1.jar > vijava-fields.txt
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.zip.ZipFile;

public class VijavaFields {
	public static void main(String[] args) throws Exception {
		try (ZipFile jar = new ZipFile(args[0])) {
			for (String n : jar.stream().map(e -> e.getName()).filter(n -> n.matches("com/vmware/vim25/[A-Za-z0-9]+\\.class")).sorted().toList()) {
				Class<?> c = Class.forName(n.replace('/', '.').replace(".class", ""));
				StringBuilder line = new StringBuilder(c.getSimpleName());
				for (Field f : c.getFields())
					if (!Modifier.isStatic(f.getModifiers()))
						line.append(' ').append(f.getName());
				System.out.println(line);
			}
		}
	}
}

/*
 * Runs forever, checking the SSH login every twelve hours and keeping the SSH_LOGIN_INVALID status
 * alarm in step with the result. A true result from SshClient.periodicTest counts as a failure: it
 * adds the alarm and emails an event. A false result removes the alarm.
 */
package com.galberio;

import com.galberio.nsio.DefaultCommStatus;
import com.galberio.sshclient.SshClient;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Test if the current SSH credentials are accepted by the SSH server.
 */
public class CredentialsTester implements Runnable {
    static final Logger logger = LoggerFactory.getLogger(CredentialsTester.class);

    @Override
    public void run() {
        do {
            logger.info("Testing validity of SSH credentials");
            if(SshClient.periodicTest()){
                // Failed test
                DefaultCommStatus.statusAlarms.add(DefaultCommStatus.VUEvent.SSH_LOGIN_INVALID);
                Emailer2.mailEvent((byte) -1, "SSH credentials obsolete".getBytes(), true);
                logger.error("SSH credentials test FAIL");
            }else{
                // Successfull test
                DefaultCommStatus.statusAlarms.remove(DefaultCommStatus.VUEvent.SSH_LOGIN_INVALID);
                logger.error("SSH credentials test OK");
            }

            try {
                // 3600*1000*12 ms is twelve hours (43,200,000 ms), which fits in an int. An
                // interrupt is only logged, and the loop then tests again at once.
                Thread.sleep(3600*1000*12);
            } catch (InterruptedException ex) {
                logger.error(null, ex);
            }
        }while(true);
    }
}

/*
 * Tests EmailOperation.execute, which builds a mail from templates and the alarm and sends it
 * through the rule owner's EmailService. Each test scripts with jMock expectations the calls
 * execute makes. Subject, message and recipient address go through
 * alarm.substituteVariablesInText, and the alarm's additional text is appended to the message
 * after a blank line. The attachment settings come from the rule, and sendMail receives the
 * results. The three tests differ only in whether sendMail throws and whether the rule names an
 * attachment.
 */
package test.quest.adk.configuration.alarmaction;

import com.raldaro.adk.ADKException;
import com.raldaro.adk.EnvironmentalException;
import com.raldaro.adk.configuration.alarmaction.ActionInterface;
import com.raldaro.adk.configuration.alarmaction.EmailOperation;
import com.raldaro.adk.data.alarm.Alarm;
import com.raldaro.adk.data.alarm.KeyPair;
import com.raldaro.adk.runtime.rule.MessageVariableType;
import com.raldaro.adk.runtime.rule.Rule;
import com.raldaro.adk.runtime.rule.RuleOwner;
import com.raldaro.adk.runtime.service.email.EmailService;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;

import test.quest.adk.MockBaseClass;
import test.quest.fixtures.EnhancedExpectations;

public class EmailOperationTest extends MockBaseClass 
{
    @Test
    public void testExecute() throws ADKException
    {
        final ActionInterface    actionInterface = mock(ActionInterface.class);
        final Alarm              alarm = mock(Alarm.class);
        final Rule               rule = mock(Rule.class);
        final RuleOwner          ruleOwner = mock(RuleOwner.class);
        final KeyPair            keyPair = new KeyPair("key");
        final EmailService       emailService = mock(EmailService.class);
         
        // Templates embed MessageVariableType names inside double braces, giving "Message
        // {{CONNECTION_NAME}}" and "Subject {{MESSAGE}}", which are the exact strings the
        // substitution expectations below match on.
        EmailOperation           operation = new EmailOperation("dog", "dog@mail.example", 
                                                                "Message {{" + MessageVariableType.CONNECTION_NAME + "}}", 
                                                                "Subject {{" + MessageVariableType.MESSAGE + "}}", 
                                                                false);
        
        checking(new EnhancedExpectations()
        {
            {
                // A typed null stands for the expected attachment, recording that no file is
                // passed to sendMail in this case.
                File attachFile = null;
                
                
                // one(...) requires exactly one such call, while allowing(...) accepts any number,
                // including none.
                one(rule).getMonitoredEntityName(); will(returnValue("me"));
                allowing(rule).getName(); will(returnValue("rule"));
                one(alarm).substituteVariablesInText(rule, "Subject {{MESSAGE}}"); will(returnValue("Subject message"));
                one(alarm).substituteVariablesInText(rule, "Message {{CONNECTION_NAME}}"); will(returnValue("Message connection"));
                // The recipient address is also run through substitution, so variables could
                // appear there as well.
                one(alarm).substituteVariablesInText(rule, "dog@mail.example"); will(returnValue("dog@mail.example"));
                // The body sendMail receives is the substituted message, a blank line, then this
                // text: "Message connection\n\nmore".
                one(alarm).getAdditionalText(); will(returnValue("more"));
                // With both MIME type and name null, no getAttachmentFile expectation is set, so
                // execute must not ask the alarm for a file here.
                one(rule).getEMailAttachmentMIMEType(); will(returnValue(null));
                one(rule).getEMailAttachmentName(); will(returnValue(null));
                
                one(ruleOwner).getEmailService(); will(returnValue(emailService));
                // The final arguments are the attachment file, MIME type and name, all null when
                // the rule defines no attachment.
                one(emailService).sendMail("dog@mail.example", "Subject message", "Message connection\n\nmore",
                                            attachFile, null, null);
            }
        });
         
        operation.execute(actionInterface, alarm, rule, ruleOwner, keyPair, new AtomicBoolean());
    }
    
    
    @Test
    public void testExecuteFails() throws ADKException
    {
        final ActionInterface    actionInterface = mock(ActionInterface.class);
        final Alarm              alarm = mock(Alarm.class);
        final Rule               rule = mock(Rule.class);
        final RuleOwner          ruleOwner = mock(RuleOwner.class);
        final KeyPair            keyPair = new KeyPair("key");
        final EmailService       emailService = mock(EmailService.class);
         
        EmailOperation           operation = new EmailOperation("dog", "dog@mail.example", 
                                                                "Message {{" + MessageVariableType.CONNECTION_NAME + "}}", 
                                                                "Subject {{" + MessageVariableType.MESSAGE + "}}", 
                                                                false);
        
        checking(new EnhancedExpectations()
        {
            {
                File attachFile = null;
                
                one(rule).getMonitoredEntityName(); will(returnValue("me"));
                allowing(rule).getName(); will(returnValue("rule"));
                one(alarm).substituteVariablesInText(rule, "Subject {{MESSAGE}}"); will(returnValue("Subject message"));
                one(alarm).substituteVariablesInText(rule, "Message {{CONNECTION_NAME}}"); will(returnValue("Message connection"));
                one(alarm).substituteVariablesInText(rule, "dog@mail.example"); will(returnValue("dog@mail.example"));
                one(alarm).getAdditionalText(); will(returnValue("more"));
                one(rule).getEMailAttachmentMIMEType(); will(returnValue(null));
                one(rule).getEMailAttachmentName(); will(returnValue(null));
                
                one(ruleOwner).getEmailService(); will(returnValue(emailService));
                // sendMail is scripted to throw, to check how execute handles a failed send.
                one(emailService).sendMail("dog@mail.example", "Subject message", "Message connection\n\nmore",
                                            attachFile, null, null); will(throwException(new EnvironmentalException("No mail today")));
            }
        });
        // fail() is reached only if execute returns normally; the empty catch accepts the
        // EnvironmentalException, so execute must let it propagate.
        try
        {
            operation.execute(actionInterface, alarm, rule, ruleOwner, keyPair, new AtomicBoolean());
            fail("Expected an exception to be thrown");
        }
        catch(EnvironmentalException expected)
        {}
    }
    
    
    @Test
    public void testExecuteWithAttachment() throws ADKException
    {
        final ActionInterface    actionInterface = mock(ActionInterface.class);
        final Alarm              alarm = mock(Alarm.class);
        final Rule               rule = mock(Rule.class);
        final RuleOwner          ruleOwner = mock(RuleOwner.class);
        final KeyPair            keyPair = new KeyPair("key");
        final EmailService       emailService = mock(EmailService.class);
         
        // Only the File reference is passed through the mocks, so no file needs to exist at this
        // path.
        final File attachFile = new File("attach");

        EmailOperation           operation = new EmailOperation("dog", "dog@mail.example", 
                                                                "Message {{" + MessageVariableType.CONNECTION_NAME + "}}", 
                                                                "Subject {{" + MessageVariableType.MESSAGE + "}}", 
                                                                false);
        
        checking(new EnhancedExpectations()
        {
            {
                one(rule).getMonitoredEntityName(); will(returnValue("me"));
                allowing(rule).getName(); will(returnValue("rule"));
                one(alarm).substituteVariablesInText(rule, "Subject {{MESSAGE}}"); will(returnValue("Subject message"));
                one(alarm).substituteVariablesInText(rule, "Message {{CONNECTION_NAME}}"); will(returnValue("Message connection"));
                one(alarm).substituteVariablesInText(rule, "dog@mail.example"); will(returnValue("dog@mail.example"));
                one(alarm).getAdditionalText(); will(returnValue("more"));
                // Once the rule gives a MIME type and name, execute is expected to fetch the
                // attachment from the alarm and hand file, type and name to sendMail unchanged.
                one(rule).getEMailAttachmentMIMEType(); will(returnValue("text/plain"));
                one(rule).getEMailAttachmentName(); will(returnValue("attach"));
                one(alarm).getAttachmentFile(); will(returnValue(attachFile));
                
                one(ruleOwner).getEmailService(); will(returnValue(emailService));
                one(emailService).sendMail("dog@mail.example", "Subject message", "Message connection\n\nmore",
                                            attachFile, "text/plain", "attach");
            }
        });
         
        operation.execute(actionInterface, alarm, rule, ruleOwner, keyPair, new AtomicBoolean());
    }
    
}

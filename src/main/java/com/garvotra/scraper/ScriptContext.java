package com.garvotra.scraper;

import bsh.EvalError;
import bsh.Interpreter;
import bsh.TargetError;

import org.apache.bsf.BSFException;
import org.apache.bsf.BSFManager;
import com.garvotra.common.DataRecord;
import com.garvotra.common.DataSet;
import com.garvotra.common.HTTPRequest;
import com.garvotra.common.HTTPResponse;
import com.garvotra.common.RunningHTTPRequest;
import com.garvotra.common.RunningHTTPResponse;
import com.garvotra.httpeek.HTTPSession;
import com.garvotra.httpeek.RunningHTTPSession;
import com.garvotra.util.ScrapingUtil;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import org.apache.log4j.Category;

/**
* Provides the variable context in which to run a script.
* The beanshell interpreter (or the BSF manager for other languages) is given the context variables
* before the script runs, and they are unset again upon completion of the script. This ensures that
* variables are available to the script on an as needed basis.
* <P>
* Be sure to reset all context variables before running the next script.
*
* @see Interpreter
* @see RunningScrapingSession#pushScriptContext
* @see RunningScrapingSession#popScriptContext
*/
public class ScriptContext {
    public static Category log = Category.getInstance(ScriptContext.class.getName());
    private Script                      script              = null;
    private DataRecord                  dataRecord          = null;
    private DataSet                     dataSet             = null;
    private CommandLineParams           commandLineParams   = null;
    private RunningScrapingSession      runningScrapingSession   = null;
    private RunningScrapeableFile       scrapeableFile      = null;
    private RunningHTTPRequest          httpRequest         = null;
    private RunningHTTPResponse         httpResponse        = null;
    private HTTPSession                 httpSession         = null;
    private BSFManager                  manager             = null;
    private Interpreter                 interpreter         = null;
    private ScriptRunner                scriptRunner        = null;
    private Future                      future              = null;
    private boolean                     isBeanShell         = false;

    /**
    * No arguments; should be set individually.
    */
    public ScriptContext() { }

    /**
    * Pass in a reference to the running scraping session.
    */
    public ScriptContext(RunningScrapingSession runningScrapingSession) {
         // While process() runs, the session holds this context on its script stack.
         this.runningScrapingSession = runningScrapingSession;
    }

    /**
    * Retrieves the script run by this context.
    */
    public Script getScript() {
        return script;
    }

    /**
    * Sets the script run by this context.
    */
    public void setScript(Script script) {
        this.script = script;
    }

    /**
    * Retrieves the datarecord currently being worked on by this context.
    */
    public DataRecord getDataRecord() {
        return dataRecord;
    }

    /**
    * Sets the datarecord currently being worked on by this context.
    */
    public void setDataRecord(DataRecord dataRecord) {
        this.dataRecord = dataRecord;
    }

    /**
    * Retrieves the dataset currently being worked on by this context.
    */
    public DataSet getDataSet() {
        return dataSet;
    }

    /**
    * Sets the dataset currently being worked on by this context.
    */
    public void setDataSet(DataSet dataSet) {
        this.dataSet = dataSet;
    }

    /**
    * Returns a reference to the RunningScrapingSession for which this ScriptContext
    * is a child.
    */
    public RunningScrapingSession getRunningScrapingSession() {
        return runningScrapingSession;
    }

    /**
    * Returns the scrapeable file context for the script.
    */
    public RunningScrapeableFile getRunningScrapeableFile() {
        return scrapeableFile;
    }

    /**
    * Sets the scrapeable file context for the script.
    */
    public void setRunningScrapeableFile(RunningScrapeableFile scrapeableFile) {
        this.scrapeableFile = scrapeableFile;
    }

    /**
    * Sets the running HTTP request made available to the script.
    */
    public void setRunningHTTPRequest(RunningHTTPRequest httpRequest) {
        this.httpRequest = httpRequest;
    }

    /**
    * Sets the running HTTP response made available to the script.
    */
    public void setRunningHTTPResponse(RunningHTTPResponse httpResponse) {
        this.httpResponse = httpResponse;
    }

    /**
    * Sets the HTTP Session context for the script, used for proxy scripting.
    */
    public void setHTTPSession(HTTPSession httpSession) {
        this.httpSession = httpSession;
    }

    /**
    * Sets the command line parameters.
    */
    public void setCommandLineParams(CommandLineParams commandLineParams) {
        this.commandLineParams = commandLineParams;
    }

    /**
    * Resets the member variables handed off to the interpreter.
    */
    public void resetContextVariables() {
        // Only these are cleared; the script, HTTP request, response and session stay set for the
        // next run.
        dataRecord    = null;
        dataSet       = null;
        scrapeableFile= null;
        commandLineParams = null;
    }

    /**
    * Terminates the currently running script, if any.
    */
    public void terminate() {
        // There is nothing to stop before process() has created a runner.
        if (scriptRunner == null) return;
        scriptRunner.terminate();
        // The runner is executed on a pool thread, so that thread is the one to interrupt.
        if (future != null) future.cancel(true);
    }

    private boolean isBeanShell() {
        return isBeanShell;
    }

    /**
    * Runs the script of this context and allows its interruption.
    * An exception raised by the script can be retrieved afterwards.
    */
    class ScriptRunner extends Thread {
        /**
         * Written on the runner's thread and read by process() only after future.get() returns.
         */
        Exception               exception            = null;
        Object                  lock                 = null;
        private boolean        isRunning = false;

        /**
        * Pass in a reference to the lock object that will notify upon completion of the task.
        */
        public ScriptRunner(Object lock) {
            // Notified when run() finishes and when terminate() is called.
            this.lock = lock;
            this.setName("ScriptRunner");
            setIsRunning(true);
        }

        @Override
        public void run() {
            try {
            if (isBeanShell()) {
                // These imports are evaluated first so scripts can name classes from those
                // packages without qualification.
                interpreter.eval("import com.garvotra.common.*;import com.garvotra.csv.*;import com.garvotra.xml.*;");
                interpreter.eval(script.getScriptText());
            } else {
                //pass the script to the BSF engine for its language.
                if (script.getLanguage().equals(Script.LANGUAGE_PYTHON)) {
                    // Python scripts first run "import ss_init" in the same manager, so whatever
                    // that module defines is present when the script runs.
                    manager.exec(Script.getScriptIdentifier(Script.LANGUAGE_PYTHON), null, 0, 0, "import ss_init");
                }
                manager.exec(Script.getScriptIdentifier(script.getLanguage()), null, 0, 0, script.getScriptText());
            }
            } catch (EvalError e) {
                exception = e;
            } catch (BSFException e) {
                exception = e;
            } catch (Error e) {
                //convert errors to an exception so that the message can be reported.
                Exception excep = new Exception(e.getMessage(), e);
                exception = excep;
            } finally {
                // In finally so the running flag is cleared and the lock notified whether the
                // script succeeded, failed or threw.
                setIsRunning(false);
                synchronized (lock) { lock.notify(); } //wake up the waiting thread
            }
        }

        private void setIsRunning(boolean isRunning) {
            this.isRunning = isRunning;
        }

        private boolean isRunning() {
            return isRunning;
        }

        public void terminate() {
            // The manager stays null for BeanShell scripts, so only BSF engines are told to
            // terminate.
            if (manager != null) manager.terminate();
            synchronized (lock) { lock.notify(); }
            this.interrupt();
        }

        public Exception getException() {
            return exception;
        }
    }

    /**
    * Runs the script of this context on a thread from the ScriptManager's executor service
    * and waits for it to finish.
    */
    public void process()
        throws ScriptException
    {
        // A new interpreter or BSF manager is made on every call, so no variables carry over from
        // one run to the next.
        isBeanShell = getScript().getLanguage().equals(Script.LANGUAGE_INTERPRETEDJAVA);
        if (isBeanShell()) {
            interpreter = new Interpreter(); //use beanshell
        } else {
            manager = new BSFManager();
        }

        //------BEGIN PROCESSING SCRIPT...
        if (runningScrapingSession != null) {
            //Add this context to the script stack
            runningScrapingSession.pushScriptContext(this);
        }
        // Everything after the push is in this try, so the finally below pops the context again
        // whether the script succeeds or fails.
        try {
            //set up the generic objects
            if (isBeanShell()) {
                // sutil is bound even without a running session; the cast then passes null.
                interpreter.set("sutil", new ScrapingUtil((ScrapingSession)runningScrapingSession));
            } else {
                manager.declareBean("sutil", new ScrapingUtil((ScrapingSession)runningScrapingSession), ScrapingUtil.class);
            }

            //set up the running scraping session variable
            if (runningScrapingSession != null)
                if (isBeanShell()) {
                    interpreter.set("session", runningScrapingSession);
                } else {
                    manager.declareBean("session", runningScrapingSession, RunningScrapingSession.class);
                }

            //set up the other variables
            if (dataRecord != null)
                if (isBeanShell()) {
                    interpreter.set("dataRecord", dataRecord);
                } else {
                    manager.declareBean("dataRecord", dataRecord, DataRecord.class);
                }
            if (dataSet != null)
                if (isBeanShell()) {
                    interpreter.set("dataSet", dataSet);
                } else {
                    manager.declareBean("dataSet", dataSet, DataSet.class);
                }
            if (scrapeableFile != null)
                if (isBeanShell()) {
                    interpreter.set("scrapeableFile", scrapeableFile);
                } else {
                    manager.declareBean("scrapeableFile", scrapeableFile, ScrapeableFile.class);
                }

            //set up HTTP request/response context objects.
            if (httpRequest != null)
                if (isBeanShell()) {
                    interpreter.set("request", httpRequest);
                } else {
                    manager.declareBean("request", httpRequest, HTTPRequest.class);
                }
            if (httpResponse != null)
                if (isBeanShell()) {
                    interpreter.set("response", httpResponse);
                } else {
                    manager.declareBean("response", httpResponse, HTTPResponse.class);
                }
            // A proxy HTTP session is also bound as "session". It is set after the scraping
            // session, so when both are present the script sees the HTTP session under that name.
            if (httpSession != null) {
                if (isBeanShell()) {
                    interpreter.set("session", httpSession);
                    interpreter.set("proxySession", httpSession);
                } else {
                    manager.declareBean("session", httpSession, RunningHTTPSession.class);
                    manager.declareBean("proxySession", httpSession, RunningHTTPSession.class);
                }
            }

            //command line params for standalone (cmdline) requests
            if (commandLineParams != null)
                if (isBeanShell()) {
                    interpreter.set("params", commandLineParams);
                } else {
                    manager.declareBean("params", commandLineParams, CommandLineParams.class);
                }

            //run the script
            Object lock = new Object();
            scriptRunner = new ScriptRunner(lock);
            // The script runs on a pool thread, and future.get() blocks this thread until run()
            // returns. That completion also makes the runner's exception field visible here.
            future = ScriptManager.getExecutorService().submit(scriptRunner);
            try {
                future.get();
            } catch (InterruptedException ie) {
                //the wait was interrupted; stop the script and report the interruption.
                Thread.currentThread().interrupt();
                terminate();
                throw ie;
            } catch (ExecutionException ee) {
                //future.get() has thrown an execution exception.
                log.error("ExecutionException: " + ee.getMessage(), ee);
                throw ee;
            }

            if (scriptRunner.getException() != null) {
                // Rethrown inside the try so the catch below wraps it with the cleaned-up message
                // and the script name.
                throw scriptRunner.getException(); //pass the error to the logic below.
            }
        } catch (Exception e) {
            // Every failure, including errors while binding variables, leaves as a ScriptException
            // carrying the script's name.
            throw new ScriptException(new Exception(
                fixErrorMessage(e.getMessage(), getScript().getLanguage(), e), e), getScript().getName());
        } finally {
            //REMOVE THESE VARIABLES FROM THE INTERPRETER.
            //If we do not do this, the objects will still be held by the interpreter, and will
            //not be subject to garbage collection.
            try {
                // Errors while unsetting are only logged, so they never replace a ScriptException
                // already on its way out.
                if (isBeanShell()) {
                    interpreter.unset("session");
                    interpreter.unset("dataRecord");
                    interpreter.unset("dataSet");
                    interpreter.unset("scrapeableFile");
                    interpreter.unset("params");
                } else {
                    manager.undeclareBean("session");
                    manager.undeclareBean("dataRecord");
                    manager.undeclareBean("dataSet");
                    manager.undeclareBean("scrapeableFile");
                    manager.undeclareBean("params");
                }
                if (runningScrapingSession != null) {
                    //Remove this context from the script stack
                    runningScrapingSession.popScriptContext();
                }
            } catch (Exception e) {
                log.error("An error occurred while unsetting variables after running a script.");
            }
        }
        //------END SCRIPT PROCESSING.
    }

    /**
    * Turns messages that start with Inline eval of into something more exact, off the stack trace.
    */
    private String fixErrorMessage(String message, String scriptLanguage, Exception exception) {
        String originalMessage = message;
        try {
            // Only BeanShell EvalErrors are rewritten and any other message is returned as is. Any
            // failure while rewriting also returns the original message.
            if ( ! (exception instanceof EvalError)) return message;
            String exceptionName = null;
            int errorLineNumber = -1;
            String errorText = null;
            if (exception instanceof TargetError) {
                TargetError targetException = (TargetError) exception;
                exceptionName = targetException.getTarget().getClass().toString();
                // Class.toString gives e.g. "class java.io.IOException"; only the part after the
                // last dot, "IOException", is kept.
                exceptionName = exceptionName.substring(exceptionName.lastIndexOf(".") + 1);
                errorLineNumber = ((EvalError)exception).getErrorLineNumber();
                if (targetException.getTarget() != null
                    && targetException.getTarget().getMessage() != null) {
                    errorText = targetException.getTarget().getMessage();
                } else {
                    errorText = ((EvalError)exception).getErrorText();
                }
            } else if (exception instanceof EvalError) {
                // Not shortened here, so the name reads e.g. "class bsh.EvalError".
                exceptionName = exception.getClass().toString();
                errorLineNumber = ((EvalError)exception).getErrorLineNumber();
                errorText = ((EvalError)exception).getErrorText();
            }
            // Drops BeanShell's "<Inline eval of ... > :" prefix. The +4 skips " > :", keeping the
            // text after the colon with its leading space.
            if (message.indexOf("<Inline eval of") != -1
                && message.indexOf(" > :") != -1) {
                message = message.substring(
                    message.lastIndexOf(" > :") + 4,
                    message.length()
                );
            }
            // The +2 skips " >", so the message keeps " Encountered ..." with a leading space.
            if (message.indexOf("<Inline eval of") != -1
                && message.indexOf(" > Encountered") != -1) {
                message = message.substring(
                    message.lastIndexOf(" > Encountered") + 2,
                    message.length()
                );
            }
            if (   message.indexOf("<Inline eval of") != -1
                && message.indexOf(" > Token Parsing Error") != -1) {
                message = message.substring(message.lastIndexOf(" > Token Parsing Error") + 2);
            }
            StringBuffer sbMessage = new StringBuffer();
            // Result shape is "<name> (line <n>): <text>--<message>", e.g. "IOException (line 3):
            // <text>--<message>".
            sbMessage.append(exceptionName + " (line " + errorLineNumber + "): " + errorText);
            sbMessage.append("--" + message);
            return sbMessage.toString();
        } catch (Exception e) {
            if (log.isDebugEnabled()) {
                log.debug("Exception while parsing error message: " + e.getMessage(), e);
            }
            return originalMessage;
        }
    }
}

// Stand-in for the product's outside executor library: runs a command as a process of this host
// and gives its exit code.
package com.vmware.loginsight.commons.executor;

import com.vmware.loginsight.lib.CustomLogger;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.Logger;

public class ProcessExecutor {
    private static final Logger logger = CustomLogger.getLogger(ProcessExecutor.class);

    private final MaskedCommand command;
    private final PrintStream stdOut;
    private final PrintStream stdErr;
    private final boolean logOutput;
    private File workingDir;

    /** Runs the command; with logOutput its output goes to the log, otherwise it is dropped. */
    public ProcessExecutor(MaskedCommand command, boolean logOutput) {
        this(null, null, command, logOutput);
    }

    /** Runs the command and writes its standard output and error to the streams. */
    public ProcessExecutor(PrintStream stdOut, PrintStream stdErr, MaskedCommand command) {
        this(stdOut, stdErr, command, false);
    }

    private ProcessExecutor(PrintStream stdOut, PrintStream stdErr, MaskedCommand command, boolean logOutput) {
        this.command = command;
        this.stdOut = stdOut;
        this.stdErr = stdErr;
        this.logOutput = logOutput;
    }

    /** Runs the command and fails unless it exits with 0. */
    public static void executeCommand(MaskedCommand command) throws IOException {
        int exitCode = new ProcessExecutor(command, true).startProcessAndWait();
        if (exitCode != 0) {
            throw new IOException("Command failed with exit code " + exitCode + ": " + command);
        }
    }

    public void setWorkingDir(File workingDir) {
        this.workingDir = workingDir;
    }

    public int startProcessAndWait() throws IOException {
        return startProcessAndWait(0);
    }

    /**
     * Runs the process to its end, or for at most timeoutMillis (0: no limit), after which it and
     * its children are killed; the exit code is then the killed process's, and standard error
     * tells of the timeout.
     */
    public int startProcessAndWait(long timeoutMillis) throws IOException {
        ProcessBuilder builder = new ProcessBuilder(command.getArgs());
        if (workingDir != null) {
            builder.directory(workingDir);
        }
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        Process process = builder.start();
        Thread out = pump(process.getInputStream(), stdOut != null ? stdOut : log);
        Thread err = pump(process.getErrorStream(), stdErr != null ? stdErr : log);
        try {
            boolean finished = timeoutMillis > 0 ? process.waitFor(timeoutMillis, TimeUnit.MILLISECONDS) : process.waitFor() >= 0;
            if (!finished) {
                process.descendants().forEach(ProcessHandle::destroyForcibly);
                process.destroyForcibly();
                process.waitFor();
            }
            // A child that outlives the process may hold its pipes open, so the wait is bounded.
            out.join(TimeUnit.SECONDS.toMillis(5));
            err.join(TimeUnit.SECONDS.toMillis(5));
            if (!finished && stdErr != null) {
                stdErr.println("Killed after the timeout of " + timeoutMillis + " ms");
            }
        } catch (InterruptedException e) {
            process.destroyForcibly();
            Thread.currentThread().interrupt();
            throw new IOException("Interrupted while running " + command, e);
        }
        if (logOutput && log.size() > 0) {
            logger.info("Output of " + command + ": " + log);
        }
        if (stdOut != null) {
            stdOut.flush();
        }
        return process.exitValue();
    }

    private static Thread pump(InputStream from, OutputStream to) {
        Thread thread = new Thread(() -> {
            try {
                from.transferTo(to);
            } catch (IOException e) {
                // the process ended
            }
        }, "process-output");
        thread.setDaemon(true);
        thread.start();
        return thread;
    }
}

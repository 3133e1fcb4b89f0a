// Stand-in for the product's outside executor library: a command line to run, whose secrets are
// masked when it is written to a log.
package com.vmware.loginsight.commons.executor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

public class MaskedCommand {
    /** A key=value argument whose key names a secret shows its value masked. */
    private static final Pattern SECRET = Pattern.compile("(?i)([^=]*(password|passwd|secret|token)[^=]*=).*");

    private final List<String> args = new ArrayList<>();

    public static MaskedCommand fromList(String... args) {
        MaskedCommand command = new MaskedCommand();
        command.args.addAll(Arrays.asList(args));
        return command;
    }

    public void add(String arg) {
        args.add(arg);
    }

    List<String> getArgs() {
        return args;
    }

    @Override
    public String toString() {
        List<String> shown = new ArrayList<>();
        for (String arg : args) {
            shown.add(SECRET.matcher(arg).replaceAll("$1******"));
        }
        return String.join(" ", shown);
    }
}

// Stand-in for the product's outside commons library: facts about this process.
package com.vmware.loginsight.commons;

public class SystemUtils {
    public static long getProcessId() {
        return ProcessHandle.current().pid();
    }
}

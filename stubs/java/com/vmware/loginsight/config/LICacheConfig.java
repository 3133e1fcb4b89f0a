// Stand-in for the product's outside configuration library: the section of the node's internal
// caches. It is the product's own tuning and is never shown to users.
package com.vmware.loginsight.config;

public class LICacheConfig implements IConfigSectionHandler {
}

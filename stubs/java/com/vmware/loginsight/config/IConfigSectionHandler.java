// Stand-in for the product's outside configuration library: a section of the configuration file.
// ConfigReader and ConfigWriter map a section to XML through its fields.
package com.vmware.loginsight.config;

public interface IConfigSectionHandler {
}

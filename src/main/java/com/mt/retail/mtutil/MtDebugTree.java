/*
 * Logging tree whose only customization is naming MtDebugConf as its configuration file.
 */
package com.mt.retail.mtutil;

public class MtDebugTree extends MtTimber.Tree{
    private static final String CONF_FILE_NAME = "MtDebugConf";

    @Override
    protected String getConfigFileName() {
        return CONF_FILE_NAME  ;
    }
}

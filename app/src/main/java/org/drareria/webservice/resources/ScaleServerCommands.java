/*
 * Lists the command names the scale-server endpoint accepts, each with a localized description
 * read once when the enum is first loaded.
 */
package org.drareria.webservice.resources;

import org.drareria.resources.AppLocal;

public enum ScaleServerCommands {
    /**
     * Constant names are matched exactly against the request path, so renaming one changes its
     * URL.
     */
    help(AppLocal.getInstance().getIntString("cmd.help")),
    restart(AppLocal.getInstance().getIntString("cmd.restart")),
    reboot(AppLocal.getInstance().getIntString("cmd.reboot")),
    log(AppLocal.getInstance().getIntString("cmd.log")),
    poweroff(AppLocal.getInstance().getIntString("cmd.poweroff"));

    protected String desc;

    ScaleServerCommands(String description) {
        desc = description;
    }

    public String getDescription() {
        return desc;
    }
}

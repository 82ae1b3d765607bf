/*
 * Handles GET /scale_server/{command}. Unknown commands get a localized "not found" reply, help
 * lists each command with its description, and the other commands run a matching shell script and
 * return its standard output as plain text.
 */
package org.drareria.webservice.resources;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Locale;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

import org.apache.log4j.Logger;
import org.drareria.resources.AppLocal;

@Path("scale_server")
public class ScaleServerResource {

    private final Logger logger = Logger.getLogger(this.getClass().getName());
    @Path("{command}")
    @GET
    @Produces(MediaType.TEXT_PLAIN)
    //Return a string with a response (for the client)
    public String ScaleServerCmd(@PathParam("command") String cmd) {
        // valueOf is case-sensitive and throws for unknown names, so this block is the validation
        // gate: "reboot" passes, "Reboot" does not.
        try {
            logger.warn(String.format("Running command: %s", cmd, ScaleServerCommands.valueOf(cmd).desc));
        }
        catch (Exception e) {
            logger.warn("Command not defined: " + cmd );
            return AppLocal.getInstance().getIntString("cmd.notfound", cmd);
        }

        // The name is known to be valid here, because the check above has already returned
        // otherwise.
        switch (ScaleServerCommands.valueOf(cmd)) {
            case help:
                StringBuilder sb_ret = new StringBuilder();
                for (ScaleServerCommands command : ScaleServerCommands.values())
                    sb_ret.append(String.format(Locale.UK, "%12s: %s\n", command.toString(), command.desc));
                return sb_ret.toString();
            case restart:

            case poweroff:

            case reboot:

            case log:

                return runCommand("scripts/"+cmd+".sh");

            default:
                return "";
        }
    }

    private String runCommand(String cmd) {
        StringBuilder sb = new StringBuilder();

        Process process = null;

        try {
            // The script's error output goes to the server's, so a full pipe cannot block it.
            process = new ProcessBuilder(cmd).redirectError(ProcessBuilder.Redirect.INHERIT).start();

            // Standard output is read to the end before waitFor, so the script cannot stall on a
            // full output pipe.
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))){

                String line;
                while ((line = reader.readLine()) != null) {
                    sb.append(line);
                    sb.append("\n");
                }
            }
            // The exit status is not checked; the reply holds only what the script printed.
            process.waitFor();
        } catch (InterruptedException e) {
            // The interrupt flag is restored, and whatever output was read so far is still
            // returned.
            Thread.currentThread().interrupt();
        } catch (IOException e) {
            if (!e.getMessage().isEmpty())
                ;
            sb.append("Exception thrown\n");
            sb.append(e.getMessage());
            sb.append("\n");
        }

        return  sb.toString();
    }
}

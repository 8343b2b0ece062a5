/*
 * Builds the inputs an action needs before it runs. It adds agent and origin details to the
 * process properties, writes all properties to arguments.json and arguments.yaml in the work
 * directory, and turns the action command into the process command line. The properties are filled
 * first so that both files and the placeholder substitution see the same set. Any failure is
 * logged and rethrown as a CalrorelException.
 */
package com.calrorel.agent.assembly.phases;

import com.calrorel.CalrorelException;
import com.calrorel.agent.context.ContextProperties;
import com.calrorel.commons.helper.Helper;
import com.calrorel.commons.io.FileService;
import com.calrorel.commons.json.FlexJsonService;
import com.calrorel.commons.nanolog.NanoLog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.ho.yaml.Yaml;

public class CreateArgumentsPhase extends AssemblyPhase {

    private static final  Logger logger = NanoLog.getLogger();

    private FileService fileService;
    private FlexJsonService jsonService;
    private ContextProperties contextProperties;

    @Override
    public void doTask() throws CalrorelException {

        try {
            String workDir = process.getWorkDir();
            // This is the base path without an extension, shared by both files:
            // workDir/arguments.json and workDir/arguments.yaml.
            String arguments = Helper.joinPath(workDir, "arguments");

            // addProperty returns the process, so the chain writes every entry into the same
            // property map that is serialized below. The values come from the agent's context
            // properties, the agent's own process and the process's origin fields.
            process.addProperty("pid", process.getId())
                    .addProperty("calrorel_workspace", workDir)
                    .addProperty("calrorel_agent", contextProperties.get("name"))
                    .addProperty("calrorel_agent_pid", Helper.getCurrentAgentProcessId())
                    .addProperty("calrorel_agent_home", Helper.getCurrentDir())
                    .addProperty("calrorel_home", contextProperties.get("home"))
                    .addProperty("calrorel_host", contextProperties.get("host"))
                    .addProperty("calrorel_user", contextProperties.get("u"))
                    .addProperty("calrorel_password", contextProperties.get("p"))
                    .addProperty("calrorel_source_flow_id",process.getSourceFlowId())
                    .addProperty("calrorel_parent_flow_id",process.getParentFlowId())
                    .addProperty("calrorel_service_version",process.getServiceVersion())
                    .addProperty("calrorel_originator_username", process.getSourceUser())
                    .addProperty("calrorel_originator_email",process.getSourceUserEmail())
                    .addProperty("calrorel_originator_mobile",process.getSourceUserMobile())
                    .addProperty("calrorel_execution_mode",process.getOperationMode())
                    .addProperty("calrorel_product_id",process.getProductId())

            ;

            String json = jsonService.toJson(process.getProperties());
            String jsonArguments = arguments.concat(".json");

            fileService.createAndWrite(jsonArguments, json);
            readableByOwnerOnly(jsonArguments);

            String yamlArguments = arguments.concat(".yaml");
            // The YAML file carries the same map as the JSON file, including the additions above.
            String yaml = Yaml.dump(process.getProperties());
            fileService.createAndWrite(yamlArguments, yaml);
            readableByOwnerOnly(yamlArguments);

            List<String> commandLine = new ArrayList<String>();
            // Named placeholders in the command are filled from the full property map, so a
            // command can refer to any key set above, such as calrorel_workspace.
            if (process.getActionCmd() instanceof String){
                commandLine.add(Helper.formatNamedPlaceholders(process.getActionCmd(),process.getProperties()));
            } else {
                commandLine.add(process.getActionCmd());
            }

            // The command line is a single-element list holding the whole command string.
            process.setCommandLine(commandLine);
        } catch (Exception e) {
            logger.log(Level.SEVERE, e.getMessage(), e);
            throw new CalrorelException(e);
        }
    }

    /**
     * The arguments hold the agent's password (calrorel_password): only the agent's user may read them
     */
    private void readableByOwnerOnly(String uri) {
        File file = fileService.toFile(uri);
        // Read access is first removed for everyone and then granted to the owner. In the opposite
        // order, the second call would take the owner's access away again.
        file.setReadable(false, false);
        file.setReadable(true, true);
    }

    public void setFileService(FileService fileService) {
        this.fileService = fileService;
    }


    public void setJsonService(FlexJsonService jsonService) {
        this.jsonService = jsonService;
    }

    public void setContextProperties(ContextProperties contextProperties) {
        this.contextProperties = contextProperties;
    }
}

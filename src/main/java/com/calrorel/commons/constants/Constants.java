/*
 * Holds fixed names for the two operation modes, the per-OS venv and shell scripts and the
 * process-id file, plus one mutable static map.
 */
package com.calrorel.commons.constants;

import java.util.HashMap;
import java.util.List;

public final class Constants {

    public static final String DEVELOPMENT_OPERATION_MODE = "development";
    public static final String PRODUCTION_OPERATION_MODE = "production";

    public static final String WINDOWS_VENV_SCRIPT = "venv_service_windows.bat";
    public static final String LINUX_VENV_SCRIPT = "venv_service_linux.sh";

    public static final String WINDOWS_SHELL_SCRIPT = "shell_service_windows.bat";
    public static final String LINUX_SHELL_SCRIPT = "shell_service_linux.sh";

    public static final String PROCESS_ID_FILE_NAME = "pid.txt";

    /**
     * Not final and shared by every user of this class; each key maps to a list of strings, and
     * any caller can add, replace or remove entries.
     */
    public static HashMap<String, List<String>> childProcessesByParent = new HashMap<>();
    
}

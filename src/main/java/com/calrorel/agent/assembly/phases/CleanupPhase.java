/*
 * Deletes the process's work directory if it has a value and exists on disk, then removes the
 * process's cache entry by id. Any failure is logged and rethrown wrapped in CalrorelException.
 * The process and both services must be set before doTask runs.
 */
package com.calrorel.agent.assembly.phases;

import com.calrorel.CalrorelException;
import com.calrorel.agent.SimpleCache;
import com.calrorel.commons.helper.Strings;
import com.calrorel.commons.io.FileService;
import com.calrorel.commons.nanolog.NanoLog;

import java.util.logging.Level;
import java.util.logging.Logger;

public class CleanupPhase extends AssemblyPhase {

    private static final  Logger logger = NanoLog.getLogger();

    private FileService fileService;
    private SimpleCache<String> cacheService;

    @Override
    public void doTask() throws CalrorelException {
        try {
            String workDir = process.getWorkDir();
            if (Strings.containsValue(workDir) && fileService.exist(workDir)) {
                fileService.delete(workDir);
            }
            // This line is reached only if the directory step did not throw, so a failed delete
            // leaves the cache entry in place.
            cacheService.remove(process.getId());
        } catch (Exception e) {
            logger.log(Level.SEVERE, e.getMessage(), e);
            throw new CalrorelException(e);
        }

    }

    public void setFileService(FileService fileService) {
        this.fileService = fileService;
    }



    public void setCacheService(SimpleCache cacheService) {
        this.cacheService = cacheService;
    }
}

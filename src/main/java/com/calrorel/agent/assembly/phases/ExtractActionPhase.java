/*
 * Prepares a process's work directory by unpacking its service's action archive from a local
 * repository. The archive is downloaded again when its stored checksum differs from the one the
 * process expects. The repository folder depends on the operation mode and the service version,
 * and it must lie strictly inside the repository before any file in it is read. Downloads are
 * retried with a one-second pause up to the configured limit, and any failure ends as a
 * CalrorelException.
 */
package com.calrorel.agent.assembly.phases;

import com.calrorel.CalrorelException;
import com.calrorel.client.api.CalrorelApiFactory;
import com.calrorel.commons.constants.Constants;
import com.calrorel.commons.io.FileService;
import com.calrorel.commons.nanolog.NanoLog;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class ExtractActionPhase extends AssemblyPhase {

    private static final Logger logger = NanoLog.getLogger();

    private String repositoryDir;

    /**
     * The first field is the retry limit and the second counts checksum mismatches; with the
     * default limit of 0, the first mismatch throws.
     */
    private int numberOfDownloadRetries = 0;
    private int counterOfDownloadRetries = 0;

    private FileService fileService;

    private CalrorelApiFactory calrorelApiFactory;

    @Override
    public void doTask() throws CalrorelException {
        try {

            // The work directory is recreated first, so the unzip below does not mix with files
            // from an earlier run.
            fileService.recreateDir(process.getWorkDir());

            // checking if action is in cache
            String templateDir = String.format("%s/%s", repositoryDir, process.getService());

            // The repository layout is repositoryDir/service by default,
            // repositoryDir/sourceUser/service in development mode, and
            // repositoryDir/version/service when a version is given outside development mode.
            if(process.getOperationMode().equals(Constants.DEVELOPMENT_OPERATION_MODE)){
                //support actions in development mode
                templateDir = String.format("%s/%s/%s", repositoryDir, process.getSourceUser(), process.getService());
            }else{
                //check if the process that need to be executed points to specific version of a service.
                if (!process.getServiceVersion().isEmpty()){
                    templateDir = String.format("%s/%s/%s", repositoryDir, process.getServiceVersion(), process.getService());
                }
            }
            checkInsideRepository(templateDir);

            String md5FilePath = String.format("%s/%s", templateDir, ".md5");
            String actionPath = String.format("%s/action.zip", templateDir);
            String md5Id = fileService.read(md5FilePath);

            // The .md5 file holds the checksum of the last downloaded archive. When it matches the
            // process's expected checksum, the cached action.zip is reused without a download.
            if (!process.getActionMd5().equals(md5Id)) {
                getActionFile(templateDir, md5FilePath, actionPath);
            }

            // unzip action.zip into process workdir
            fileService.unzip(actionPath, process.getWorkDir());

        } catch (Exception e) {
            logger.log(Level.SEVERE, e.getMessage(), e);
            throw new CalrorelException(e);
        }
    }

    private void checkInsideRepository(String templateDir) throws CalrorelException {
        // Both paths are made absolute and normalized, so ".." segments are resolved before the
        // comparison. For example, with repositoryDir /repo and service ../etc, the target becomes
        // /etc, which lies outside /repo and is refused. The repository root itself is refused as
        // well.
        Path base = Paths.get(String.format("%s/", repositoryDir)).toAbsolutePath().normalize();
        Path target = Paths.get(templateDir).toAbsolutePath().normalize();
        if (!target.startsWith(base) || target.equals(base)) {
            throw new CalrorelException(String.format("invalid service location for service : %s ", process.getService()));
        }
    }

    private void getActionFile(String templateDir, String md5FilePath, String actionPath) throws Exception{

        // Each attempt starts from a recreated template directory before the archive is fetched
        // into it.
        fileService.recreateDir(templateDir);
        String actionMD5Sum = null;
        try {
            File actionFile = calrorelApiFactory.action().get(process.getId(), actionPath);
            logger.log(Level.FINE, "action file: " + actionFile.getPath());
            actionMD5Sum = fileService.md5Hex(actionFile);
            fileService.createAndWrite(md5FilePath, actionMD5Sum);
        } catch (Exception e) {
            // A failed download is only logged. actionMD5Sum stays null, so the check below treats
            // it as a mismatch and retries.
            logger.log(Level.WARNING, e.getMessage(), e);
        }

        if (!process.getActionMd5().equals(actionMD5Sum)){
            counterOfDownloadRetries++;
            // With a limit of 2, the first two mismatches retry and the third throws, which allows
            // at most three downloads.
            if (counterOfDownloadRetries > numberOfDownloadRetries){
                String message = String.format("unable to download action zip or action zip is corrupted for service : %s ", process.getService());
                logger.log(Level.SEVERE, message);
                throw new CalrorelException(message);
            }
            TimeUnit.SECONDS.sleep(1);
            getActionFile(templateDir, md5FilePath, actionPath);
        }
    }


    public void setNumberOfDownloadRetries(int numberOfDownloadRetries) {
        this.numberOfDownloadRetries = numberOfDownloadRetries;
    }

    public void setRepositoryDir(String repositoryDir) {
        this.repositoryDir = repositoryDir;
    }

    public void setCalrorelApiFactory(CalrorelApiFactory calrorelApiFactory) {
        this.calrorelApiFactory = calrorelApiFactory;
    }

    public void setFileService(FileService fileService) {
        this.fileService = fileService;
    }
}

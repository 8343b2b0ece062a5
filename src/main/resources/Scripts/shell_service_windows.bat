@echo off
rem Runs a shell service's command and exits with its status.
%*
exit /b %ERRORLEVEL%

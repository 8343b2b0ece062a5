@echo off
rem Runs a python-venv service's command and exits with its status.
%*
exit /b %ERRORLEVEL%

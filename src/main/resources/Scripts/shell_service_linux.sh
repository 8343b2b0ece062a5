#!/bin/bash
# Runs a shell service's command (Process.getShellCommandLine) in the process's work folder.
# Its pid goes to pid.txt: the agent terminates the process by killing this pid's children.
# The command runs in a process group of its own, so that whatever it left running ends with it.
echo $$ > pid.txt
set -m
"$@" &
command_pid=$!
trap 'kill -TERM -- -$command_pid 2>/dev/null' TERM INT
wait $command_pid 2>/dev/null
status=$?
if [ $status -gt 128 ]; then
    # killed by a signal: end the rest of its process group
    kill -KILL -- -$command_pid 2>/dev/null
fi
exit $status

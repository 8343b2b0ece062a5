#!/bin/bash
# Example service for the stand-in server: echoes its arguments and the greeting property,
# which the agent hands to the command as an environment variable.
echo "arguments: $*"
echo "greeting from the environment: $greeting"

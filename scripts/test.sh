#!/bin/bash
# Builds everything and runs all tests: the runtime's unit tests, then the plug-in's tests inside a real Eclipse.
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -B install
bash scripts/eclipse.sh --test

#!/bin/sh
# Compiles the API server from stubs/server/apiserver and starts it: stubs/server/run.sh [port]
# (8080 by default). Uses the Kotlin compiler, stdlib and Gson from the local Maven repository.
set -e
cd "$(dirname "$0")/../.."
M=${M2_REPO:-$HOME/.m2/repository}
K=$M/org/jetbrains/kotlin
STDLIB=$K/kotlin-stdlib/2.1.20/kotlin-stdlib-2.1.20.jar
GSON=$M/com/google/code/gson/gson/2.8.9/gson-2.8.9.jar
OUT=${TMPDIR:-/tmp}/apiserver-classes
COMPILER=$K/kotlin-compiler-embeddable/2.1.20/kotlin-compiler-embeddable-2.1.20.jar:$STDLIB:$K/kotlin-script-runtime/2.1.20/kotlin-script-runtime-2.1.20.jar:$K/kotlin-reflect/1.6.10/kotlin-reflect-1.6.10.jar:$K/kotlin-daemon-embeddable/2.1.20/kotlin-daemon-embeddable-2.1.20.jar:$M/org/jetbrains/intellij/deps/trove4j/1.0.20200330/trove4j-1.0.20200330.jar:$M/org/jetbrains/kotlinx/kotlinx-coroutines-core-jvm/1.8.0/kotlinx-coroutines-core-jvm-1.8.0.jar:$M/org/jetbrains/annotations/13.0/annotations-13.0.jar
java -cp "$COMPILER" org.jetbrains.kotlin.cli.jvm.K2JVMCompiler -no-reflect -no-stdlib -nowarn \
    -cp "$STDLIB:$GSON" -d "$OUT" stubs/server/apiserver
exec java -cp "$OUT:$STDLIB:$GSON" apiserver.ApiServerKt "${1:-8080}" stubs/server

#!/usr/bin/env bash
# Kotlin compilation, called by Maven (exec-maven-plugin) with the project's classpath:
#   main: phase process-sources, K1 compiler + kotlin-android-extensions (synthetic views), -> target/classes
#   test: phase process-test-sources, same compiler without the plugin,                    -> target/test-classes
# Kotlin files and Java files live together under src/*/java; Kotlin reads the .java files (and the aapt R.java
# files) as sources, javac (maven-compiler-plugin) compiles them afterwards against target/classes.
#
# The compiler is kotlin-compiler-embeddable (copied to target/kotlinc/lib by maven-dependency-plugin), not the
# kotlin-maven-plugin: that plugin runs the unshaded kotlin-compiler, and the kotlin-android-extensions jar on
# Maven Central is built for the embeddable (shaded, org.jetbrains.kotlin.com.intellij.*) compiler.
#
# Usage: kotlinc.sh main|test <basedir> <build dir> <app package> <java.home> <kotlin language version> <maven classpath>
set -euo pipefail
MODE=$1
BASE=$2
TARGET=$3
PKG=$4
JAVA_HOME_DIR=$5
LANG_VERSION=$6
MAVEN_CP=$7

KLIB=$TARGET/kotlinc/lib
JAVA=$JAVA_HOME_DIR/bin/java
JAVAC=$JAVA_HOME_DIR/bin/javac

case "$MODE" in
  main) OUT=$TARGET/classes;      SRC=$BASE/src/main/java ;;
  test) OUT=$TARGET/test-classes; SRC=$BASE/src/test/java ;;
  *) echo "usage: kotlinc.sh main|test ..." >&2; exit 2 ;;
esac

# Nothing to do without Kotlin sources.
if [ -z "$(find "$SRC" -name '*.kt' -print -quit 2>/dev/null)" ]; then
  echo "kotlinc: no Kotlin sources in $SRC"
  exit 0
fi

# The output directory must not be on the compiler's classpath: K1 does not see binary classes that sit in
# its own -d directory when that same path is on -classpath (nested classes of the AAR classes came out as
# "unresolved supertypes"); leaving it out also keeps stale classes of an earlier build out of resolution.
# For main, the AAR classes come from target/aar-classes instead (android-resources.sh also copied them
# into target/classes for javac and surefire).
CP=""
IFS=':' read -r -a entries <<< "$MAVEN_CP"
for e in "${entries[@]}"; do
  [ -z "$e" ] && continue
  [ "$e" = "$OUT" ] && continue
  case "$e" in *.aar) continue ;; esac
  CP=${CP:+$CP:}$e
done
[ "$MODE" = main ] && CP=$TARGET/aar-classes${CP:+:$CP}

args=(
  -no-stdlib -no-reflect
  -jvm-target 1.8
  -language-version "$LANG_VERSION" -api-version "$LANG_VERSION"
  # android-all carries android.annotation.Nullable/NonNull, which K1 enforces strictly; the SDK's android.jar
  # (what Gradle builds compile against) has @RecentlyNullable/@RecentlyNonNull instead, which only warn.
  -Xnullability-annotations=@android.annotation:warn
  -d "$OUT"
  -classpath "$CP"
)

if [ "$MODE" = main ]; then
  # kotlin-android-extensions: the jar with its ComponentRegistrar service replaced by SyntheticViewsRegistrar,
  # which registers the synthetic views only and skips the "plugin is no longer supported" error that the
  # plugin's own registrar has reported unconditionally since Kotlin 1.8 (the code behind it still works with
  # the K1 compiler of the same version).
  PLUGIN_JAR=$TARGET/kotlinc/plugins/kotlin-android-extensions.jar
  PLUGIN_DIR=$TARGET/kotlinc/kae-plugin
  rm -rf "$PLUGIN_DIR" && mkdir -p "$PLUGIN_DIR"
  unzip -qo "$PLUGIN_JAR" -d "$PLUGIN_DIR"
  "$JAVAC" -nowarn -XDsuppressNotes -Xlint:-options --release 8 -cp "$KLIB/*:$PLUGIN_JAR" -d "$PLUGIN_DIR" \
    "$BASE/tools/kotlin-android-extensions-shim/SyntheticViewsRegistrar.java"
  echo "buildproof.kae.SyntheticViewsRegistrar" \
    > "$PLUGIN_DIR/META-INF/services/org.jetbrains.kotlin.compiler.plugin.ComponentRegistrar"

  # every res dir whose layouts should get synthetic properties (';'-separated after the variant name)
  args+=(
    -Xplugin="$PLUGIN_DIR"
    -P "plugin:org.jetbrains.kotlin.android:package=$PKG,plugin:org.jetbrains.kotlin.android:variant=main;$BASE/src/main/res"
  )
  SOURCES=("$SRC" "$TARGET/generated-sources/aapt" "$BASE/stubs/android")
else
  SOURCES=("$SRC" "$BASE/stubs/server")
fi

mkdir -p "$OUT"
exec "$JAVA" -Xss8m -cp "$KLIB/*" org.jetbrains.kotlin.cli.jvm.K2JVMCompiler "${args[@]}" "${SOURCES[@]}"

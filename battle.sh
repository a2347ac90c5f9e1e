#!/usr/bin/env bash
# Runs a battle of the built robot (mvn -B package) in Debian's Robocode and prints the results.
# Usage: battle.sh [battle file]   (default battles/ascendant.battle; SHOW=1 shows the window)
set -e
BATTLE=$(realpath "${1:-$(dirname "$0")/battles/ascendant.battle}")
cd "$(dirname "$0")"
JAR=$(ls target/ascendant-*.jar 2>/dev/null | head -n 1)
[ -n "$JAR" ] || { echo "battle.sh: no robot jar in target/, run: mvn -B package" >&2; exit 1; }
# Robocode working folder: the sample robots and the built jar in robots/.
WORK=$PWD/target/robocode
rm -rf "$WORK/robots"
mkdir -p "$WORK/robots"
cp -r /usr/share/games/robocode/robots/. "$WORK/robots/"
cp "$JAR" "$WORK/robots/"
NODISPLAY=-nodisplay
[ -z "${SHOW:-}" ] || NODISPLAY=
# On Java 17 Debian's /usr/games/robocode fails without the --add-opens, and with a display the
# robots start only with the --add-exports too.
java --add-opens java.base/sun.net.www.protocol.jar=ALL-UNNAMED \
    --add-exports java.desktop/sun.awt=ALL-UNNAMED -DWORKINGDIRECTORY="$WORK" \
    -cp /usr/share/java/robocode.jar robocode.Robocode -battle "$BATTLE" \
    $NODISPLAY -results "$WORK/results.txt"
cat "$WORK/results.txt"

#!/usr/bin/env bash
# Called by the pom in generate-sources: unpacks the AARs that the dependency plugin copied to
# target/aars (classes onto target/classes, res for aapt), then has Debian's aapt build R.java
# and target/resources.ap_ from src/main/res and the AARs' res.
set -euo pipefail
cd "$(dirname "$0")"
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p $T/classes $T/aar-x $T/generated-sources/r

packages=()
res_args=()
for aar in $T/aars/*.aar; do
	name=$(basename "$aar" .aar)
	dir=$T/aar-x/$name
	if [ ! -f "$dir/.done" ]; then
		rm -rf "$dir" && mkdir -p "$dir"
		unzip -q -o "$aar" -d "$dir"
		for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
			[ -f "$jar" ] && unzip -q -o "$jar" -d $T/classes
		done
		if [ -d "$dir/res" ]; then
			# aapt v1 against the API-29 framework: no v30+ folders, no newer value forms.
			rm -rf "$dir"/res/*-v3[0-9]*
			find "$dir/res" -path '*/values*/*.xml' -exec sed -i -E \
				-e 's/<id name=/<item type="id" name=/g' \
				-e 's#<dimen name="([^"]*)">([0-9.]+%)</dimen>#<item name="\1" type="dimen">\2</item>#g' \
				-e 's#(<attr [^>]*)format="[^"]*"([^>]*name="android:[^"]*")#\1\2#g' \
				-e 's#(<attr [^>]*name="android:[^"]*"[^>]*) format="[^"]*"#\1#g' \
				-e 's#<attr name="android:lStar"/>##g' {} +
			find "$dir/res" -path '*/layout*/*.xml' -exec sed -i 's#"@id/#"@+id/#g' {} +
		fi
		touch "$dir/.done"
	fi
	[ -d "$dir/res" ] && res_args+=(-S "$dir/res")
	if [ -f "$dir/R.txt" ]; then
		packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
	fi
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
	-I $FRAMEWORK --extra-packages "$extra" -J $T/generated-sources/r -F $T/resources.ap_

# androidx.core reads ColorStateListItem_android_lStar, which aapt v1 can't declare.
find $T/generated-sources/r -name R.java -exec sed -i -E \
	's/^(\s*)public static (final )?int ColorStateListItem_lStar = (.*);/&\n\1public static \2int ColorStateListItem_android_lStar = \3;/' {} +

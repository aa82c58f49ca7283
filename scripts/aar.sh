#!/bin/bash
# Gọi từ Maven (generate-sources): mở từng AAR trong target/aar, đưa classes.jar vào target/classes,
# rồi dùng aapt của Debian nối tài nguyên app với tài nguyên các AAR thành target/sanguo.ap_ và R của thư viện.
set -e
cd "$(dirname "$0")/.."
T=target; R=$T/generated-sources/r
mkdir -p $T/classes $R
res=(); goi=()
for a in $T/aar/*.aar; do
  d=${a%.aar}
  rm -rf "$d"; unzip -qo "$a" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d $T/classes
  if [ -d "$d/res" ]; then
    # aapt bản 1 không biết thẻ <id name="x"/>
    find "$d/res" -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
    res+=(-S "$d/res"); goi+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk -J $R --extra-packages "$(IFS=:; echo "${goi[*]}")" -F $T/sanguo.ap_
# R của app là src/main/java/vn/mivotec/app/R.java đã commit
rm -f $R/vn/mivotec/app/R.java

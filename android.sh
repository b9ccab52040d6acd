#!/bin/bash
# Run by Maven first: fetches the AndroidX libraries and links the resources with Debian's aapt.
set -e
repo=$1 t=target/android
mkdir -p $t/aar $t/gen target/classes target/test-classes/com/android/tools
if [ ! -f $t/fetched ]; then
  {
    echo '<project><modelVersion>4.0.0</modelVersion><groupId>x</groupId><artifactId>x</artifactId><version>1</version><dependencies>'
    while read g v type as; do
      for a in ${as//,/ }; do
        echo "<dependency><groupId>$g</groupId><artifactId>$a</artifactId><version>$v</version><type>$type</type>"
        echo '<exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>'
      done
    done <<'LIST'
androidx.compose.ui 1.7.6 aar ui-android,ui-geometry-android,ui-graphics-android,ui-text-android,ui-unit-android,ui-util-android
androidx.compose.foundation 1.7.6 aar foundation-android,foundation-layout-android
androidx.compose.animation 1.7.6 aar animation-android,animation-core-android
androidx.compose.runtime 1.7.6 aar runtime-android,runtime-saveable-android
androidx.compose.material 1.7.6 aar material-ripple-android,material-icons-core-android
androidx.compose.material3 1.3.1 aar material3-android
androidx.activity 1.9.3 aar activity,activity-ktx,activity-compose
androidx.lifecycle 2.8.7 jar lifecycle-common-jvm,lifecycle-common-java8
androidx.lifecycle 2.8.7 aar lifecycle-livedata,lifecycle-livedata-core,lifecycle-livedata-core-ktx,lifecycle-process,lifecycle-runtime-android,lifecycle-runtime-compose-android,lifecycle-runtime-ktx-android,lifecycle-service,lifecycle-viewmodel-android,lifecycle-viewmodel-ktx,lifecycle-viewmodel-savedstate
androidx.core 1.13.1 aar core,core-ktx
androidx.work 2.9.1 aar work-runtime,work-testing
androidx.savedstate 1.2.1 aar savedstate,savedstate-ktx
androidx.emoji2 1.3.0 aar emoji2
androidx.profileinstaller 1.3.1 aar profileinstaller
androidx.startup 1.1.1 aar startup-runtime
androidx.room 2.5.0 jar room-common
androidx.room 2.5.0 aar room-runtime,room-ktx
androidx.sqlite 2.3.0 aar sqlite,sqlite-framework
androidx.collection 1.4.4 jar collection-jvm,collection-ktx
androidx.annotation 1.8.1 jar annotation-jvm
androidx.annotation 1.4.1 aar annotation-experimental
androidx.arch.core 2.2.0 jar core-common
androidx.arch.core 2.2.0 aar core-runtime
androidx.graphics 1.0.1 aar graphics-path
androidx.autofill 1.0.0 aar autofill
androidx.customview 1.0.0 aar customview-poolingcontainer
androidx.interpolator 1.0.0 aar interpolator
androidx.tracing 1.0.0 aar tracing
androidx.versionedparcelable 1.1.1 aar versionedparcelable
androidx.concurrent 1.1.0 jar concurrent-futures
com.google.guava 1.0 jar listenablefuture
org.jetbrains.kotlinx 1.9.0 jar kotlinx-coroutines-core-jvm,kotlinx-coroutines-android
androidx.test 1.8.0 aar monitor
androidx.test.espresso 3.7.0 aar espresso-idling-resource
LIST
    echo '</dependencies></project>'
  } > $t/pom.xml
  mvn -q -B -f $t/pom.xml -Dmaven.repo.local="$repo" dependency:copy-dependencies -DoutputDirectory=libs
  for f in $t/libs/*; do
    case $f in */monitor-*|*/espresso-*|*/work-testing-*) out=target/test-classes;; *) out=target/classes;; esac
    if [[ $f == *.aar ]]; then
      d=$t/aar/$(basename $f .aar)
      unzip -qo $f -d $d
      f=$d/classes.jar
      [ -d $d/res ] && find $d/res -name '*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/g' \
        -e 's/<attr name="android:lStar"/<attr name="android_lStar" format="float"/' -e 's/android:lStar/android_lStar/g' {} +
    fi
    [ -f $f ] && unzip -qo $f -d $out
  done
  touch $t/fetched
fi
res= pkgs=
for d in $t/aar/*; do
  [ -d $d/res ] && res="$res -S $d/res"
  [ -s $d/R.txt ] && pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)"
done
pkgs=${pkgs#:}
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $res \
  -I /usr/share/android-framework-res/framework-res.apk -F $t/res.apk -J $t/gen \
  --custom-package ${pkgs%%:*} --extra-packages ${pkgs#*:}
javac -nowarn -d target/classes $(find $t/gen -name R.java)
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\n' \
  "$PWD/src/main/AndroidManifest.xml" "$PWD/$t/res.apk" > target/test-classes/com/android/tools/test_config.properties

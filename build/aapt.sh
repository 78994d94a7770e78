# Generates R.java and target/resources.ap_ from src/main/res with Debian's aapt (run by Maven at
# generate-sources). A one-attr base package makes aapt number this package's types from 0x02, so
# the custom attrs get the ids 0x7f020000.. that ResourceIds.Styleable hard-codes.
set -e
mkdir -p target/generated-sources/r target/base/res/values
cat > target/base/AndroidManifest.xml <<X
<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="com.valvatra.WorkAudioBook"><application/></manifest>
X
echo '<resources><attr name="zzbase" format="boolean"/></resources>' > target/base/res/values/attrs.xml
FW=/usr/share/android-framework-res/framework-res.apk
aapt package -f -M target/base/AndroidManifest.xml -S target/base/res -I $FW -F target/base.ap_
aapt package -f -m -J target/generated-sources/r -M src/main/AndroidManifest.xml -S src/main/res \
     -I $FW --feature-of target/base.ap_ -F target/resources.ap_
# Robolectric needs androidx.test:monitor, which Maven resolves as an AAR only.
aar=$(ls ~/.m2/repository/androidx/test/monitor/*/monitor-*.aar 2>/dev/null | sort -V | tail -n 1)
if [ -n "$aar" ]; then unzip -p "$aar" classes.jar > target/androidx-test-monitor.jar; fi

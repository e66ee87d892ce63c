/*
 * Builds a JSON string describing this install: app version, device, a persistent installation id,
 * a SHA-256 fingerprint of that id, and an inviter code fixed on first run. The inviter is read
 * from a JSON entry inside the APK signing block of the installed package, and it is kept only on
 * a never-updated install. Both the inviter and the id live in shared preferences, so they stay
 * the same across launches. Any failure leaves info at its prior value, "{}" at first.
 */
package local.test.fiftyone.webview;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Build;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONObject;

final class InstallSource {
    static String info="{}",id;

    static void init(Context context){
        try{
            SharedPreferences store=context.getSharedPreferences(
                "activation_v1",Context.MODE_PRIVATE);
            PackageInfo packageInfo=context.getPackageManager()
                .getPackageInfo(context.getPackageName(),0);
            // firstRef, even when empty, marks the inviter as decided, so later launches never
            // read the package again.
            if(!store.contains("firstRef")){
                String inviter="";
                if(packageInfo.firstInstallTime==
                        packageInfo.lastUpdateTime){
                    try{
                        JSONObject attribution=new JSONObject(
                            read(context.getApplicationInfo().sourceDir));
                        inviter=attribution.optString("inviter","");
                        // The inviter is kept only if it is 1 to 32 characters of [A-Za-z0-9_-]
                        // and the entry's v plus "-webview" equals versionName.
                        if(!inviter.matches("[A-Za-z0-9_-]{1,32}") ||
                                !packageInfo.versionName.equals(
                                    attribution.optString("v")+
                                    "-webview")){
                            inviter="";
                        }
                    }catch(Exception ignored){
                        inviter="";
                    }
                }
                store.edit().putString("firstRef",inviter).commit();
            }
            id=store.getString("localId","");
            // The fallbacks are the pending record's installationId, then a random UUID, saved
            // with commit.
            if(id.isEmpty()){
                try{
                    id=new JSONObject(store.getString("pending","")
                        ).optString("installationId","");
                }catch(Exception ignored){}
                if(id.isEmpty())id=UUID.randomUUID().toString();
                store.edit().putString("localId",id).commit();
            }
            // This yields 64 lowercase hex characters; &255 prints byte -1 as ff rather than a
            // sign-extended ffffffff.
            byte[] digest=MessageDigest.getInstance("SHA-256").digest(
                ("51-app:"+id).getBytes(StandardCharsets.UTF_8));
            StringBuilder fingerprint=new StringBuilder();
            for(byte value:digest){
                fingerprint.append(String.format(Locale.ROOT,"%02x",
                    value&255));
            }
            info=new JSONObject()
                .put("platform","android")
                .put("channel","51-app")
                .put("version",packageInfo.versionName.replace("-webview",""))
                .put("code",packageInfo.versionCode)
                .put("osVersion",Build.VERSION.RELEASE)
                .put("sdk",Build.VERSION.SDK_INT)
                .put("model",Build.MODEL)
                .put("installationId",id)
                .put("deviceFp",fingerprint.toString())
                .put("fpStrength","installation")
                .put("inviter",store.getString("firstRef",""))
                .toString();
        }catch(Exception ignored){}
    }

    /**
     * Returns one pair's value from the APK signing block, or an empty string when no block or
     * pair is found.
     */
    static String read(String path)throws IOException{
        try(RandomAccessFile file=new RandomAccessFile(path,"r")){
            // The end-of-central-directory record is 22 bytes plus up to 65535 bytes of comment,
            // so it lies within this tail.
            int tail=(int)Math.min(22+65535,file.length());
            byte[] buffer=new byte[tail];
            file.seek(file.length()-tail);
            file.readFully(buffer);
            ByteBuffer bytes=ByteBuffer.wrap(buffer).order(
                ByteOrder.LITTLE_ENDIAN);
            for(int index=tail-22;index>=0;index--){
                // A candidate is accepted only if its comment length makes it end exactly at the
                // file end; with no comment it starts at tail-22.
                if(bytes.getInt(index)==0x06054b50 &&
                        index+22+(bytes.getShort(index+20)&0xffff)==tail){
                    // Offset 16 gives the central directory start; the signing block ends right
                    // before it with a 24-byte footer holding the size and the magic.
                    long directory=bytes.getInt(index+16)&0xffffffffL;
                    if(directory<32 || directory>file.length()-22)return "";
                    long footerStart=directory-24;
                    file.seek(footerStart);
                    // File reads are big-endian, so reverseBytes decodes these little-endian
                    // fields.
                    long size=Long.reverseBytes(file.readLong());
                    byte[] magic=new byte[16];
                    file.readFully(magic);
                    // These limits keep the block start (directory minus size minus 8) at or above
                    // 0 and the block at most 16 MiB.
                    if(!"APK Sig Block 42".equals(new String(magic,
                            StandardCharsets.US_ASCII)) || size<24 ||
                            size>directory-8 || size>16777216){
                        return "";
                    }
                    file.seek(directory-size-8);
                    // The block opens with the same size repeated.
                    if(Long.reverseBytes(file.readLong())!=size)return "";
                    // Each pair needs an 8-byte length, which covers the ID and the value, plus a
                    // 4-byte ID before the footer.
                    while(file.getFilePointer()+12<=footerStart){
                        long pairSize=Long.reverseBytes(file.readLong());
                        if(pairSize<4 ||
                                pairSize>footerStart-file.getFilePointer()){
                            break;
                        }
                        int pairType=Integer.reverseBytes(file.readInt());
                        if(pairType==0x71777777 && pairSize<=4096){
                            byte[] payload=new byte[(int)pairSize-4];
                            file.readFully(payload);
                            return new String(payload,
                                StandardCharsets.UTF_8);
                        }
                        file.seek(file.getFilePointer()+pairSize-4);
                    }
                    return "";
                }
            }
            return "";
        }
    }
}

/*
 * Parses and builds network credentials as the text "ssid;key" in the platform default charset.
 */
package com.pelriro.deepsdk.protocol.pack;

public class WifiAccess {

    public static final String TAG = "WifiAccess";
    public String ssid;
    public String key;

    public WifiAccess(String ssid, String key){
        this.ssid = ssid;
        this.key = key;
    }

    public WifiAccess(byte[] data) throws Exception {
        if (data != null){
            String str = new String(data);
            // split drops trailing empty strings, so "net;" yields one element and is read as an
            // empty key. "a;b;c" yields three elements and is rejected, and so is empty data.
            String[] array = str.split(";");
            if (array.length == 2){
                this.ssid = array[0];
                this.key = array[1];
            } else if(array.length == 1 && str.endsWith(";")){
                this.ssid = array[0];
                this.key = "";
            } else{
                throw new Exception("error wifi access data");
            }
        } else{
            throw new Exception("error wifi access data");
        }
    }

    /**
     * A null ssid or key makes this throw. An empty key produces "ssid;", which the parser reads
     * back.
     */
    public byte[] toBytes(){
        return ssid.concat(";").concat(key).getBytes();
    }

}

/*
 * Base64-encodes a string's bytes with the standard 64-letter alphabet and '=' padding. Each group
 * of three bytes becomes four characters.
 */
package jp.co.welmerel.hbmoni.service;

/**
 * Base64 エンコード.
 */
class MimeEnc {

    final static String base64 = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";

    public MimeEnc() {}

    /*---------------------------------------------------------------
     * 概要：mime64 でBase64エンコードする文字列を行毎にエンコードしました。
     * return：エンコードされた文字列
     *---------------------------------------------------------------*/
    public String mimeenc(String line) {
        // Uses the platform default charset, so the bytes for non-ASCII text depend on the device.
        byte[] src = line.getBytes();
        // Only a starting capacity for the buffer; the buffer grows as characters are appended.
        int buflen = src.length + (3 - src.length % 3);
        StringBuffer sbuf = new StringBuffer(buflen);

        for (int off = 0; off < src.length; off += 3) {
            //ブロックに格納
            int[] cs = new int[3];
            char[] c4 = new char[4];

            cs[0] = src[off] & 0xff;
            // Missing bytes in the last group are read as zero so that the bit shifts below still
            // work.
            if (off + 1 < src.length) {
                cs[1] = src[off + 1] & 0xff;
            } else {
                cs[1] = 0;
            }
            if (off + 2 < src.length) {
                cs[2] = src[off + 2] & 0xff;
            } else {
                cs[2] = 0;
            }

            c4[0] = base64.charAt(cs[0] >> 2);
            c4[1] = base64.charAt(((cs[0] << 4) | (cs[1] >> 4)) & 0x3f);
            c4[2] = base64.charAt(((cs[1] << 2) | (cs[2] >> 6)) & 0x3f);
            c4[3] = base64.charAt(cs[2] & 0x3f);

            // Padding for a short last group: one byte "a" gives "YQ==", and two bytes "ab" give
            // "YWI=".
            if (off + 2 >= src.length) {
                if (off + 2 > src.length) {
                    c4[2] = '=';
                }
                c4[3] = '=';
            }
            //ブロックエンコード後の文字を加算
            sbuf.append(c4);
        }
        return sbuf.toString();
    }
}

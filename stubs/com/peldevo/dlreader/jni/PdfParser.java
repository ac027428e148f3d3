/*
 * Plain stand-in for the native reader engine (not a rebuild of it): reads a PDF file into an
 * RMBook, one section per page of the page tree, holding the text its content streams show (as
 * far as plain strings go; Flate streams are inflated), plus the Info title and author and the
 * first media box. Objects inside object streams are not seen. A file encrypted with the standard
 * security handler, revisions 2 to 4 (RC4 or AES-128), opens with its user password; other
 * encryption is not supported.
 */
package com.peldevo.dlreader.jni;

import android.graphics.RectF;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.Inflater;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

final class PdfParser {

    private static final Charset LATIN1 = Charset.forName("ISO-8859-1");
    private static final Pattern REFERENCE = Pattern.compile("(\\d+)\\s+\\d+\\s+R");

    /**
     * The password padding of the standard security handler.
     */
    private static final byte PAD[] = new BigInteger("28BF4E5E4E758A4164004E56FFFA01082E2E00B6D0683E802F0CA9FE6453697A", 16).toByteArray();

    /**
     * The file as one Latin-1 string, and where each object's body starts in it.
     */
    private final String m_pdf;
    private final HashMap<Integer, Integer> m_objects = new HashMap<Integer, Integer>();

    private boolean m_encrypted = false;
    private boolean m_supported = true;
    private boolean m_aes = false;
    private int m_revision = 0;
    private int m_keyLength = 5;
    private byte m_owner[];
    private byte m_user[];
    private byte m_permissions[];
    private byte m_id[] = new byte[0];
    private boolean m_encryptMetadata = true;
    private byte m_key[] = null;

    PdfParser(File file) throws IOException {
        InputStream in = new FileInputStream(file);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            byte buffer[] = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
        } finally {
            in.close();
        }
        m_pdf = new String(bytes.toByteArray(), LATIN1);
        if (!m_pdf.startsWith("%PDF")) {
            throw new IOException("Not a PDF file");
        }
        Matcher objects = Pattern.compile("(\\d+)\\s+\\d+\\s+obj\\b").matcher(m_pdf);
        while (objects.find()) {
            m_objects.put(Integer.valueOf(objects.group(1)), objects.end());
        }
        int encrypt = lastReference("/Encrypt");
        if (encrypt >= 0) {
            String dict = object(encrypt);
            m_encrypted = true;
            m_revision = (int) number(dict, "/R", 0);
            m_supported = dict.contains("/Standard") && m_revision >= 2 && m_revision <= 4;
            m_keyLength = 2 == m_revision ? 5 : (4 == m_revision ? 16 : (int) number(dict, "/Length", 40) / 8);
            m_aes = dict.contains("/AESV2");
            m_encryptMetadata = !Pattern.compile("/EncryptMetadata\\s+false").matcher(dict).find();
            m_owner = string(dict, "/O");
            m_user = string(dict, "/U");
            int p = (int) number(dict, "/P", 0);
            m_permissions = new byte[] { (byte) p, (byte) (p >> 8), (byte) (p >> 16), (byte) (p >> 24) };
            byte id[] = string(m_pdf, "/ID");
            if (null != id) {
                m_id = id;
            }
        }
    }

    /**
     * @return whether the file is plain or encrypted in a way this reader can open
     */
    boolean canDecrypt() {
        return !m_encrypted || (m_supported && null != m_owner && null != m_user && m_keyLength > 0 && m_keyLength <= 16);
    }

    /**
     * Checks a user password (the standard security handler's algorithm) and keeps the file key
     * when it fits.
     *
     * @return whether the file is plain or the password opens it
     */
    boolean authenticate(String password) {
        if (!m_encrypted) {
            return true;
        }
        try {
            byte padded[] = Arrays.copyOf(password.getBytes(LATIN1), 32);
            int length = Math.min(32, password.length());
            System.arraycopy(PAD, 0, padded, length, 32 - length);
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            md5.update(padded);
            md5.update(m_owner);
            md5.update(m_permissions);
            md5.update(m_id);
            if (m_revision >= 4 && !m_encryptMetadata) {
                md5.update(new byte[] { -1, -1, -1, -1 });
            }
            byte key[] = md5.digest();
            for (int i = 0; m_revision >= 3 && i < 50; i++) {
                md5.update(key, 0, m_keyLength);
                key = md5.digest();
            }
            key = Arrays.copyOf(key, m_keyLength);
            byte check[];
            int checked = 16;
            if (2 == m_revision) {
                check = rc4(key, PAD);
                checked = 32;
            } else {
                md5.update(PAD);
                check = md5.digest(m_id);
                for (int i = 0; i < 20; i++) {
                    byte stepKey[] = new byte[key.length];
                    for (int j = 0; j < key.length; j++) {
                        stepKey[j] = (byte) (key[j] ^ i);
                    }
                    check = rc4(stepKey, check);
                }
            }
            if (m_user.length < checked || !Arrays.equals(Arrays.copyOf(check, checked), Arrays.copyOf(m_user, checked))) {
                return false;
            }
            m_key = key;
            return true;
        } catch (Exception e) {
            RMLog.w("PdfParser", "Password check failed: " + e);
            return false;
        }
    }

    /**
     * Reads the pages, metadata and page size into the book. Needs an authenticated file.
     */
    void read(RMBook book) throws IOException {
        ArrayList<Integer> pages = new ArrayList<Integer>();
        collectPages(reference(object(lastReference("/Root")), "/Pages"), pages, new HashSet<Integer>());
        if (pages.isEmpty()) {
            throw new IOException("No pages found");
        }
        for (int page : pages) {
            StringBuilder text = new StringBuilder();
            Matcher contents = Pattern.compile("/Contents\\s*(\\[[^\\]]*\\]|\\d+\\s+\\d+\\s+R)").matcher(object(page));
            if (contents.find()) {
                Matcher streams = REFERENCE.matcher(contents.group(1));
                while (streams.find()) {
                    showText(text, stream(Integer.parseInt(streams.group(1))));
                    RMBook.appendText(text, "\n");
                }
            }
            book.m_sections.add(text.toString().trim());
        }
        Matcher box = Pattern.compile("/MediaBox\\s*\\[\\s*([-\\d.]+)\\s+([-\\d.]+)\\s+([-\\d.]+)\\s+([-\\d.]+)").matcher(m_pdf);
        if (box.find()) {
            book.m_naturalSize = new RectF(Float.parseFloat(box.group(1)), Float.parseFloat(box.group(2)),
                    Float.parseFloat(box.group(3)), Float.parseFloat(box.group(4)));
        }
        int info = lastReference("/Info");
        String title = info < 0 ? null : text(info, "/Title");
        String author = info < 0 ? null : text(info, "/Author");
        if (null != title && title.length() > 0) {
            book.m_metadata.put("title", title);
        }
        if (null != author && author.length() > 0) {
            book.m_metadata.put("creator", author);
        }
    }

    private void collectPages(int node, ArrayList<Integer> pages, HashSet<Integer> seen) {
        if (node < 0 || !seen.add(node)) {
            return;
        }
        Matcher kids = Pattern.compile("/Kids\\s*\\[([^\\]]*)\\]").matcher(object(node));
        if (kids.find()) {
            Matcher child = REFERENCE.matcher(kids.group(1));
            while (child.find()) {
                collectPages(Integer.parseInt(child.group(1)), pages, seen);
            }
        } else {
            pages.add(node);
        }
    }

    /**
     * Appends the strings a content stream shows, a line per text line or positioning.
     */
    private static void showText(StringBuilder text, byte content[]) {
        String s = new String(content, LATIN1);
        ByteArrayOutputStream pending = new ByteArrayOutputStream();
        int n = s.length();
        for (int i = 0; i < n; ) {
            char c = s.charAt(i);
            if ('(' == c || ('<' == c && i + 1 < n && '<' != s.charAt(i + 1))) {
                i = readString(s, i, pending);
            } else if ('<' == c || '>' == c) {
                i += 2;
            } else if ('%' == c) {
                while (i < n && '\n' != s.charAt(i) && '\r' != s.charAt(i)) {
                    i++;
                }
            } else if ('/' == c) {
                for (i++; i < n && " \t\r\n/[]()<>{}%".indexOf(s.charAt(i)) < 0; i++) {
                }
            } else if (Character.isLetter(c) || '\'' == c || '"' == c) {
                int start = i;
                while (i < n && (Character.isLetter(s.charAt(i)) || "*'\"".indexOf(s.charAt(i)) >= 0)) {
                    i++;
                }
                String operator = s.substring(start, i);
                if (" T* Td TD Tm ET ' \" ".contains(" " + operator + " ")) {
                    RMBook.appendText(text, "\n");
                }
                if (" Tj TJ ' \" ".contains(" " + operator + " ")) {
                    RMBook.appendText(text, new String(pending.toByteArray(), LATIN1));
                }
                pending.reset();
            } else {
                i++;
            }
        }
    }

    /**
     * @return the data of a stream object, decrypted and inflated
     */
    private byte[] stream(int number) {
        String body = object(number);
        int start = body.indexOf("stream");
        if (start < 0) {
            return new byte[0];
        }
        String dict = body.substring(0, start);
        start += 6;
        if (start < body.length() && '\r' == body.charAt(start)) {
            start++;
        }
        if (start < body.length() && '\n' == body.charAt(start)) {
            start++;
        }
        int end = body.lastIndexOf("endstream");
        long length = number(dict, "/Length", -1);
        if (!REFERENCE.matcher(dict).find() && length >= 0 && start + length <= body.length()) {
            end = (int) (start + length);
        }
        byte data[] = body.substring(start, Math.max(start, end)).getBytes(LATIN1);
        data = decrypt(number, data);
        return dict.contains("/FlateDecode") ? inflate(data) : data;
    }

    /**
     * @return a string entry of an object as text (UTF-16 with a byte order mark, else Latin-1)
     */
    private String text(int number, String key) {
        byte value[] = string(object(number), key);
        if (null == value) {
            return null;
        }
        value = decrypt(number, value);
        if (value.length >= 2 && (byte) 0xFE == value[0] && (byte) 0xFF == value[1]) {
            return new String(value, 2, value.length - 2, Charset.forName("UTF-16BE")).trim();
        }
        return new String(value, LATIN1).trim();
    }

    /**
     * @return data of an object decrypted with its object key (generation 0), or the data itself
     *         when the file is not encrypted
     */
    private byte[] decrypt(int number, byte data[]) {
        if (null == m_key) {
            return data;
        }
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            md5.update(m_key);
            md5.update(new byte[] { (byte) number, (byte) (number >> 8), (byte) (number >> 16), 0, 0 });
            if (m_aes) {
                md5.update("sAlT".getBytes(LATIN1));
            }
            byte key[] = Arrays.copyOf(md5.digest(), Math.min(m_key.length + 5, 16));
            if (!m_aes) {
                return rc4(key, data);
            }
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(data, 0, 16));
            return cipher.doFinal(data, 16, data.length - 16);
        } catch (Exception e) {
            return new byte[0];
        }
    }

    private static byte[] rc4(byte key[], byte data[]) {
        int state[] = new int[256];
        for (int i = 0; i < 256; i++) {
            state[i] = i;
        }
        for (int i = 0, j = 0; i < 256; i++) {
            j = (j + state[i] + (key[i % key.length] & 0xFF)) & 0xFF;
            int swap = state[i];
            state[i] = state[j];
            state[j] = swap;
        }
        byte out[] = new byte[data.length];
        for (int k = 0, i = 0, j = 0; k < data.length; k++) {
            i = (i + 1) & 0xFF;
            j = (j + state[i]) & 0xFF;
            int swap = state[i];
            state[i] = state[j];
            state[j] = swap;
            out[k] = (byte) (data[k] ^ state[(state[i] + state[j]) & 0xFF]);
        }
        return out;
    }

    private static byte[] inflate(byte data[]) {
        Inflater inflater = new Inflater();
        inflater.setInput(data);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte buffer[] = new byte[8192];
        try {
            while (!inflater.finished()) {
                int n = inflater.inflate(buffer);
                if (0 == n && (inflater.needsInput() || inflater.needsDictionary())) {
                    break;
                }
                out.write(buffer, 0, n);
            }
        } catch (java.util.zip.DataFormatException e) {
            RMLog.d("PdfParser", "Damaged stream: " + e);
        }
        inflater.end();
        return out.toByteArray();
    }

    /**
     * @return the body of an object (from after "obj" to "endobj"); empty if it is not found
     */
    private String object(int number) {
        Integer start = m_objects.get(number);
        if (null == start) {
            return "";
        }
        int end = m_pdf.indexOf("endobj", start);
        return m_pdf.substring(start, end < 0 ? m_pdf.length() : end);
    }

    /**
     * @return the object number of the last "key n g R" in the file, or -1
     */
    private int lastReference(String key) {
        Matcher matcher = Pattern.compile(Pattern.quote(key) + "\\s+(\\d+)\\s+\\d+\\s+R").matcher(m_pdf);
        int number = -1;
        while (matcher.find()) {
            number = Integer.parseInt(matcher.group(1));
        }
        return number;
    }

    private static int reference(String dict, String key) {
        Matcher matcher = Pattern.compile(Pattern.quote(key) + "\\s+(\\d+)\\s+\\d+\\s+R").matcher(dict);
        return matcher.find() ? Integer.parseInt(matcher.group(1)) : -1;
    }

    private static long number(String dict, String key, long fallback) {
        Matcher matcher = Pattern.compile(Pattern.quote(key) + "(?![A-Za-z])\\s*(-?\\d+)").matcher(dict);
        return matcher.find() ? Long.parseLong(matcher.group(1)) : fallback;
    }

    /**
     * @return the bytes of the string value (or the first string of the array value) of a key,
     *         or null
     */
    private static byte[] string(String dict, String key) {
        Matcher matcher = Pattern.compile(Pattern.quote(key) + "(?![A-Za-z])\\s*\\[?\\s*[(<]").matcher(dict);
        if (!matcher.find()) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        readString(dict, matcher.end() - 1, out);
        return out.toByteArray();
    }

    /**
     * Reads a literal "(...)" or hex "<...>" string starting at pos.
     *
     * @return the position after the string
     */
    private static int readString(String s, int pos, ByteArrayOutputStream out) {
        int n = s.length();
        if ('<' == s.charAt(pos)) {
            int end = s.indexOf('>', pos);
            String hex = s.substring(pos + 1, end < 0 ? n : end).replaceAll("[^0-9A-Fa-f]", "");
            for (int i = 0; i < hex.length(); i += 2) {
                out.write(Integer.parseInt(i + 1 < hex.length() ? hex.substring(i, i + 2) : hex.charAt(i) + "0", 16));
            }
            return end < 0 ? n : end + 1;
        }
        int depth = 0;
        for (int i = pos; i < n; i++) {
            char c = s.charAt(i);
            if ('\\' == c && i + 1 < n) {
                char next = s.charAt(++i);
                int escape = "nrtbf".indexOf(next);
                if (escape >= 0) {
                    out.write("\n\r\t\b\f".charAt(escape));
                } else if (next >= '0' && next <= '7') {
                    int value = 0;
                    for (int digits = 0; digits < 3 && i < n && s.charAt(i) >= '0' && s.charAt(i) <= '7'; digits++, i++) {
                        value = value * 8 + s.charAt(i) - '0';
                    }
                    i--;
                    out.write(value);
                } else if ('\r' == next && i + 1 < n && '\n' == s.charAt(i + 1)) {
                    i++;
                } else if ('\n' != next && '\r' != next) {
                    out.write(next);
                }
            } else if ('(' == c) {
                if (depth++ > 0) {
                    out.write(c);
                }
            } else if (')' == c) {
                if (--depth == 0) {
                    return i + 1;
                }
                out.write(c);
            } else {
                out.write(c);
            }
        }
        return n;
    }
}

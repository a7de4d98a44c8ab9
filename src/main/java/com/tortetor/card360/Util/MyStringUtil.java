/*
 * Small string helpers: comma-joining a list, finding a named XML element by plain text search of
 * its first exact open and close tags (so a tag with attributes is not found), and checking that a
 * string holds only ASCII letters and digits.
 */
package com.tortetor.card360.Util;

import java.util.List;

/**
 * ストリングのユーティリティ
 *
 */
public class MyStringUtil {
    /**
     * StringArray => String
     * @param strArray      StringArray
     * @return              String
     */
    public static String stringFromStringArray(List<String> strArray) {
        // An empty list returns "". For example, ["a", "b", "c"] gives "a,b,c".
        String returnStr = "";
        for(int i=0;i<strArray.size();i++){
            if(i==0){
                returnStr = strArray.get(i);
            }
            else{
                returnStr += "," + strArray.get(i);
            }
        }
        return returnStr;
    }

    /**
     * xml->ノード
     * 
     * @param xml               xml
     * @param nodeName          ノードネーム
     * @param beginIndex        開始インデックス（未使用）
     * @return                  ノード
     */
    public static String searchNodeInXml(String xml, String nodeName, int beginIndex)
    {
        String openTag = "<" + nodeName + ">";
        String closeTag = "</" + nodeName + ">";
        // Both indexes are the first occurrences in the whole string. For example,
        // "<a><b>1</b></a>" with nodeName "b" returns "<b>1</b>", tags included.
        int openTagIndex = xml.indexOf(openTag);
        int closeTagIndex = xml.indexOf(closeTag);
        if (openTagIndex == -1)
            return "";
        return xml.substring(openTagIndex, closeTagIndex + closeTag.length());
    }

    /**
     * xml->ノードの内容  (  <アローンタグ=></アローンタグ> のような場合は処理できない。 )
     * 
     * @param xml               xml
     * @param nodeName          ノードネーム
     * @param beginIndex        開始インデックス（未使用）
     * @return                  ノードの内容
     */
    public static String searchNodeInXmlNoNode(String xml, String nodeName, int beginIndex)
    {
        String openTag = "<" + nodeName + ">";
        String closeTag = "</" + nodeName + ">";
        int openTagIndex = xml.indexOf(openTag);
        int closeTagIndex = xml.indexOf(closeTag);
        // Unlike searchNodeInXml, only the text between the tags is returned ("<b>1</b>" gives
        // "1"), and there is no check for a missing tag.
        return xml.substring(openTagIndex + openTag.length(), closeTagIndex);
    }

    /**
     * An empty string returns true. The loop stops at the first character outside ASCII a-z, A-Z
     * and 0-9, so full-width letters and digits also give false.
     */
    public static boolean isAllAlphabetAndNumber(final String str)
    {
        boolean result = true;
        for (int i = 0; i < str.length(); i++) {
            final char chr = str.charAt(i);
            if ((chr >= 'a' && chr <= 'z') || (chr >= 'A' && chr <= 'Z')
                            || (chr >= '0' && chr <= '9')) {
            }
            else {
                result = false;
                break;
            }
        }
        return result;
    }

}

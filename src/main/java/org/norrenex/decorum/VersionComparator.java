/*
 * Orders version strings segment by segment, splitting on dots and comparing each segment as an
 * integer. Missing trailing segments count as zero, so "1.2" equals "1.2.0" and "1.2.1" is
 * greater.
 */
package org.norrenex.decorum;

import java.util.Comparator;

public class VersionComparator implements Comparator {
    public int compare(Object o1, Object o2) throws ClassCastException {
        if(!(o1 instanceof String)){
            throw new ClassCastException("o1 must be a String");
        }

        if(!(o2 instanceof String)){
            throw new ClassCastException("o2 must be a String");
        }

        return versionCompare((String)o1, (String)o2);
    }

    protected int versionCompare(String v1, String v2){

        String[] v1dot = v1.split("\\.");
        String[] v2dot = v2.split("\\.");

        int i = 0;

        for(i = 0; i < v1dot.length; i++){
            int in1 = safeParseInt(v1dot[i]);
            if(i >= v2dot.length){
                // Extra segments in v1 only make it larger if one of them is nonzero.
                if(in1 != 0) return 1;
                continue;
            }
            int in2 = safeParseInt(v2dot[i]);

            if(in1 < in2) return -1;
            if(in1 > in2) return 1;
        }

        for(; i < v2dot.length; i++){
            int in2 = safeParseInt(v2dot[i]);
            if(in2 != 0) return -1;
        }

        return 0;
    }

    /**
     * Keeps only the digits of the segment. Example: "2rc1" becomes 21, and a segment with no
     * digits counts as 0.
     */
    private int safeParseInt(String intString){
        StringBuffer clean = new StringBuffer();

        for(int i = 0; i < intString.length(); i++ ){
            if(Character.isDigit(intString.charAt(i))) clean.append(intString.charAt(i));
        }

        return clean.length() == 0 ? 0 : Integer.parseInt(clean.toString());
    }
}

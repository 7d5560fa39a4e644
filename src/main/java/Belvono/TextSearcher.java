/*
 * Finds the next place where pattern occurs in text. Bytes are compared after folding through
 * foldTable, and mark codes -23 to -1 inside the text are skipped. Callers set the package-visible
 * fields text, pattern, searchEnd and windowSize directly. lastMatch carries the search position
 * across calls, so repeated indexOfPattern calls move forward from one match to the next.
 */
package Belvono;

public final class TextSearcher
{


    public TextSearcher()
    {
        text = null;
        pattern = null;
        lastMatch = 0;
    }

    /**
     * Codes 0 to 118 index the 119-entry table; negative codes and codes of 119 or more come back
     * unchanged.
     */
    public final byte foldChar(byte code)
    {
        return code >= 119 || code < 0 ? code : foldTable[code];
    }

    public final int indexOfPattern()
    {
        if(text == null || pattern == null || text.length == 0 || pattern.length == 0)
            return -1;
        // Start positions run from lastMatch up to searchEnd - windowSize, so windowSize also
        // limits how near the end a match may begin. A match may not begin on a mark.
        for(int k = lastMatch; k < searchEnd - windowSize + 1; k++)
        {
            boolean flag = true;
            // codes from -23 to -1 are marks that are skipped while matching
            if(text[k] < -23 || text[k] >= 0)
            {
                int l = 0;
                for(int i1 = k; i1 < searchEnd && l < pattern.length; i1++, l++)
                {
                    // Skips marks before each compare, e.g. text {5, -10, 7} matches pattern {5,
                    // 7} at 0 because -10 is passed over.
                    for(; i1 < searchEnd && text[i1] >= -23 && text[i1] < 0; i1++) ;
                    if(i1 == searchEnd || foldChar(text[i1]) != foldChar(pattern[l]))
                    {
                        flag = false;
                        break;
                    }
                }
                if(flag && l == pattern.length)
                {
                    // The next search resumes windowSize bytes after this match's start, whatever
                    // the pattern's length.
                    lastMatch = k + windowSize;
                    return k;
                }
            }
        }
        return -1;
    }

    byte text[];
    byte pattern[];
    int textLength;
    int searchEnd;
    byte windowSize;
    int lastMatch;
    // maps character codes to a common form for matching
    private byte foldTable[] = {
        0, 0, 35, 38, 4, 4, 4, 7, 7, 56, 
        10, 10, 12, 12, 65, 65, 67, 82, 93, 108, 
        20, 20, 20, 23, 23, 23, 26, 26, 28, 28, 
        30, 30, 30, 30, 34, 35, 35, 35, 38, 38, 
        38, 4, 42, 42, 42, 42, 7, 7, 48, 48, 
        48, 48, 52, 52, 52, 52, 56, 56, 56, 59, 
        59, 61, 61, 63, 63, 65, 65, 67, 67, 67, 
        70, 70, 70, 70, 74, 74, 74, 74, 78, 78, 
        78, 78, 82, 82, 82, 85, 85, 85, 85, 89, 
        89, 89, 89, 93, 93, 93, 96, 96, 96, 96, 
        100, 100, 100, 100, 104, 104, 104, 104, 108, 108, 
        108, 20, 23, 28, 28, 115, 116, 116, 116
    };
}

// Stand-in for the Parse SDK's SaveCallback (com.parse).
package com.parse;

public interface SaveCallback {
    void done(ParseException e);
}

// Stands in for Google Play services' OnFailureListener (gms Task API).
package com.google.android.gms.tasks;

public interface OnFailureListener {
    void onFailure(Exception e);
}

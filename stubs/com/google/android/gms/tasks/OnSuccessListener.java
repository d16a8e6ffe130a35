// Stands in for Google Play services' OnSuccessListener (gms Task API).
package com.google.android.gms.tasks;

public interface OnSuccessListener<T> {
    void onSuccess(T result);
}

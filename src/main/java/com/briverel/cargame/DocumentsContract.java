/*
 * Calls two static methods of android.provider.DocumentsContract through reflection and turns
 * checked reflection failures into a fallback result after a debug log: false for isDocumentUri
 * and null for getDocumentId. Each call looks up the class and method anew, and nothing is cached.
 */
package com.briverel.cargame;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class DocumentsContract {
    private static final String LogTag = "BITDocumentContract";

    public static boolean isDocumentUri(Context context, Uri uri)
    {
        Log.d(LogTag, "isDocumentUri");
        boolean result;
        try {
            // Class.forName uses this class's loader, while getDocumentId loads the same class
            // through the system class loader.
            Class<?> documentsContractClass = Class.forName("android.provider.DocumentsContract");
            Method isDocumentUriMethod = documentsContractClass.getDeclaredMethod("isDocumentUri", Context.class, Uri.class);
            isDocumentUriMethod.setAccessible(true);
            // invoke gets null as its receiver because the target method is static; the cast
            // unboxes the returned Boolean.
            result = (boolean)isDocumentUriMethod.invoke(null, context, uri);
        } catch (ClassNotFoundException e) {
            Log.d(LogTag, "ClassNotFoundException in isDocumentUri.");
            result = false;
        } catch (NoSuchMethodException e) {
            Log.d(LogTag, "NoSuchMethodException in isDocumentUri.");
            result = false;
        } catch (IllegalAccessException e) {
            Log.d(LogTag, "IllegalAccessException in isDocumentUri.");
            result = false;
        } catch (InvocationTargetException e) {
            Log.d(LogTag, "InvocationTargetException in isDocumentUri.");
            result = false;
        }
        return result;
    }

    public static String getDocumentId(Uri documentUri)
    {
        String result;
        try {
            Class<?> documentsContractClass =  ClassLoader.getSystemClassLoader().loadClass("android.provider.DocumentsContract");
            Method getDocumentIdMethod = documentsContractClass.getDeclaredMethod("getDocumentId", Uri.class);
            getDocumentIdMethod.setAccessible(true);
            // The cast expects the invoked method to return the document id as a String.
            result = (String)getDocumentIdMethod.invoke(null, documentUri);
        } catch (ClassNotFoundException e) {
            Log.d(LogTag, "ClassNotFoundException in getDocumentId.");
            result = null;
        } catch (NoSuchMethodException e) {
            Log.d(LogTag, "NoSuchMethodException in getDocumentId.");
            result = null;
        } catch (IllegalAccessException e) {
            Log.d(LogTag, "IllegalAccessException in getDocumentId.");
            result = null;
        } catch (InvocationTargetException e) {
            Log.d(LogTag, "InvocationTargetException in getDocumentId.");
            result = null;
        }
        return result;
    }
}

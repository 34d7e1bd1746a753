/*
 * Groups small callback, supplier and holder types shared across the toolkit. Interfaces named
 * with Return produce a value through action(), and the Result ones take values through rslt(),
 * except BoolReturnBoolResult, whose method is action and returns a boolean; BoolReturnObjResult's
 * rslt also returns a boolean. The Floating classes are mutable boxes that let lambdas and
 * anonymous classes write results back to their enclosing code.
 */
package com.velrorix.toolkit;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;

public class Interfaces {

    /**
     * Stores arbitrary objects keyed by a path string, so callers must cast what get returns.
     */
    public interface Cache {
        public Object get(String path);
        public void put(String path, Object obj);
    };

    /**
     * Handle returned by ImageProc's asynchronous loaders; cancelling suppresses their pending
     * callback, except the image-view loader, which reports null to its listener.
     */
    public interface Cancelable {
        public void cancel();
    }

    public interface callTV{
        public void ontv(TextView tv);
    }


    /**
     * Box for any object, for when a captured local must stay effectively final yet its value has
     * to change.
     */
    public static class FloatingObject{
        public Object v;
    }

    //Utility for integer passed as reference
    public static class FloatingInt{
        public int v;
        public FloatingInt(){ }
        public FloatingInt(int v){ this.v = v; }
    }

    //=========================================
    //Utility for boolean passed as reference
    public static class FloatingBool{
        public  boolean v;
        public FloatingBool(){}
        public FloatingBool(boolean v){this.v = v;}
    }



    public interface BoolReturn{
        boolean action();
    }

    public interface BoolReturnBoolResult{
        boolean action(boolean arg);
    }

    public interface IntReturn {
        int action();
    }

    public interface StringReturn{
        String action();
    }


    public interface StringResult{
        void rslt(String txt);
    }

    public interface String2Result{
        void rslt(String txt1, String txt2);
    }

    public interface IntResult{
        void rslt(int val);
    }

    public interface FloatBoolResult{
        void rslt(float f, boolean b);
    }

    public interface BoolResult{
        void rslt(boolean val);
    }

    /**
     * ImageProc's image-view loader passes null here on failure or cancellation.
     */
    public interface BitmapResult{
        void rslt(Bitmap val);
    }


    /**
     * FromBitmap calls action on its worker thread, so it may do slow work.
     */
    public interface BitmapReturn{
        public Bitmap action();
    }


    public interface FloatResult{
        void rslt(float arg);
    }
    public interface StringIntResult{
        void rslt(String str, int i);
    }





    public interface StringBoolResult{
        void rslt(String str, boolean b);
    }
    public interface ObjResult{
        void rslt(Object arg);
    }

    public interface BoolReturnObjResult{
        public boolean rslt(Object obj);
    }

    public interface ViewResult{
        void rslt(View arg);
    }

    public interface ViewIntResult {
        void rslt(View arg, int param);
    }

    public interface JSonArrayResult{
        void rslt(JSONArray data);
    }

    public interface JSonObjResult{
        void rslt(JSONObject jobj);
    }


    public interface ViewReturn{
        View action();
    }

    public interface DataResult{
        public void rslt(byte[] data);
    }

    public interface UriResult{
        void rslt(Uri arg);
    }

    public interface FileResult{
        public void rslt(File arg);
    }

    public interface LongIntResult{
        public void rslt(long l, int p);
    }

    public interface DrawableResult{
        public void rslt(Drawable drawable);
    }


}

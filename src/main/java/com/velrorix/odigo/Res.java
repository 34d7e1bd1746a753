/*
 * Gives nine emoji drawables stable numeric indices through a runtime-retained annotation on each
 * field, and maps between a field name, its index and its drawable ID by reflection over the
 * class's declared fields.
 */
package com.velrorix.odigo;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Field;

public class Res {
    /**
     * Matches the indices 0..8 carried by the emo_ fields.
     */
    public static final int EMO_COUNT = 9;
    @Target(ElementType.FIELD)
    @Retention(RetentionPolicy.RUNTIME)
    protected @interface Index
    {
        int value();
    }

    @Index(0)
    final static int emo_red_heart = R.drawable.red_heart_2764_fe0f;
    @Index(1)
    final static int emo_tears_of_joy = R.drawable.face_with_tears_of_joy_1f602;
    @Index(2)
    final static int emo_folded_hands = R.drawable.folded_hands_1f64f;
    @Index(3)
    final static int emo_exploding_head = R.drawable.exploding_head_1f92f;
    @Index(4)
    final static int emo_facepalming = R.drawable.person_facepalming_1f926;
    @Index(5)
    final static int emo_sad_face = R.drawable.crying_face_1f622;
    @Index(6)
    final static int emo_screaming = R.drawable.face_screaming_in_fear_1f631;
    @Index(7)
    final static int emo_nauseated_face = R.drawable.nauseated_face_1f922;
    @Index(8)
    final static int emo_swears = R.drawable.face_with_symbols_on_mouth_1f92c;

    /**
     * Needs the exact field name; a field without Index, such as EMO_COUNT, throws inside the try
     * and yields -1, as does an unknown name.
     */
    public static int indexByName( String sname)
    {
        try {
            for (Field f : Res.class.getDeclaredFields()) {
                if (f.getName().equals(sname)) {
                    return f.getAnnotation(Index.class).value();
                }
            }
        } catch (Exception x) {
        }
        return -1;
    }

    /**
     * The prefix is stripped from the result: prefix "emo_" with index 5 returns "sad_face".
     * Returns null when nothing matches.
     */
    public static String nameByIndex(String prefix,  int index)
    {
        try {
            for (Field f : Res.class.getDeclaredFields()) {
                if (f.getName().startsWith(prefix) && f.getAnnotation(Index.class).value() == index) {
                    return f.getName().substring(prefix.length());
                }
            }
        } catch (Exception x) {
        }
        return null;
    }

    /**
     * Returns the drawable ID held by the matching field, or 0 when none matches.
     */
    public static int valByIndex(String prefix,  int index)
    {
        try {
            for (Field f : Res.class.getDeclaredFields()) {
                if (f.getName().startsWith(prefix) && f.getAnnotation(Index.class).value() == index) {
                    return (int)f.get(null);
                }
            }
        } catch (Exception x) {
        }
        return 0;
    }

}

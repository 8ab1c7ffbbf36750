/*
 * Maps a pin name to a drawable resource with an optional tint, and gives the anchor fractions a
 * marker should use for that name. Both getPin and getIcon end the same way: a null color yields
 * an untinted mutated copy of the resource, and any other value is passed with the id to
 * Utils.getColoredDrawable. Names ending in _lf or _rg pick left or right art in getPin and move
 * the horizontal anchor in getAnchorU, so a new name must be handled in both places.
 */
package com.lorlenor.trackwork.utils;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;

import androidx.core.content.res.ResourcesCompat;

import com.lorlenor.trackwork.R;

public class IconFactory {
    /**
     * The caller's color tints the default pin, way points and points unless a case replaces it.
     * Example: "pin_oran_lf" with a null color sets id to pin_lf and color to 0xffff7000, so the
     * tinted branch runs. "pin3" with Color.RED clears the color and returns plain pin3 art.
     */
    public static Drawable getPin(Context ctx, String pin, Integer color) {
        int id = R.drawable.pin;
        // Pictogram pins drop the given tint; way points, points and unknown names keep it.
        switch (pin == null ? "" : pin) {
            case "pin1":
                id = R.drawable.pin1;
                color = null;
                break;
            case "pin2":
                id = R.drawable.pin2;
                color = null;
                break;
            case "pin3":
                id = R.drawable.pin3;
                color = null;
                break;
            case "pin4":
                id = R.drawable.pin4;
                color = null;
                break;
            case "pin5":
                id = R.drawable.pin5;
                color = null;
                break;
            case "pin6":
                id = R.drawable.pin6;
                color = null;
                break;
            case "pin1_pivo":
                id = R.drawable.pin1_pivo;
                color = null;
                break;
            case "pin2_pivo":
                id = R.drawable.pin2_pivo;
                color = null;
                break;
            case "pin3_pivo":
                id = R.drawable.pin3_pivo;
                color = null;
                break;
            case "pin4_pivo":
                id = R.drawable.pin4_pivo;
                color = null;
                break;
            // Plain colour names keep the default pin art and only force the tint, which overrides
            // any color the caller passed.
            case "pin_yell":
                color = Color.YELLOW;
                break;
            case "pin_yell_lf":
                id = R.drawable.pin_lf;
                color = Color.YELLOW;
                break;
            case "pin_yell_rg":
                id = R.drawable.pin_rg;
                color = Color.YELLOW;
                break;
            case "pin_oran":
                color = 0xffff7000;
                break;
            case "pin_oran_lf":
                id = R.drawable.pin_lf;
                color = 0xffff7000;
                break;
            case "pin_oran_rg":
                id = R.drawable.pin_rg;
                color = 0xffff7000;
                break;
            case "pin_vio":
                color = Color.MAGENTA;
                break;
            case "pin_vio_lf":
                id = R.drawable.pin_lf;
                color = Color.MAGENTA;
                break;
            case "pin_vio_rg":
                id = R.drawable.pin_rg;
                color = Color.MAGENTA;
                break;
            case "pin_red":
                color = Color.RED;
                break;
            case "pin_green":
                color = Color.GREEN;
                break;
            case "pin_blue":
                color = Color.BLUE;
                break;
            case "pin_cyan":
                color = Color.CYAN;
                break;
            case "pin_gray":
                color = Color.GRAY;
                break;
            case "pivo":
                id = R.drawable.pivo;
                color = null;
                break;
            case "pin_pub":
                id = R.drawable.pin_pub;
                color = null;
                break;
            case "pin_food":
                id = R.drawable.pin_food;
                color = null;
                break;
            case "pin_water":
                id = R.drawable.pin_water;
                color = null;
                break;
            case "pin_bed":
                id = R.drawable.pin_bed;
                color = null;
                break;
            case "pin_shelter":
                id = R.drawable.pin_shelter;
                color = null;
                break;
            case "pin_castle":
                id = R.drawable.pin_castle;
                color = null;
                break;
            case "pin_castle_lf":
                id = R.drawable.pin_castle_lf;
                color = null;
                break;
            case "pin_p":
                id = R.drawable.pin_p;
                color = null;
                break;
            case "pin_p_lf":
                id = R.drawable.pin_p_lf;
                color = null;
                break;
            case "pin_nature":
                id = R.drawable.pin_nature;
                color = null;
                break;
            case "pin_nature_lf":
                id = R.drawable.pin_nature_lf;
                color = null;
                break;
            case "pin_nature_rg":
                id = R.drawable.pin_nature_rg;
                color = null;
                break;
            case "pin_poi":
                id = R.drawable.pin_poi;
                color = null;
                break;
            case "pin_alert":
                id = R.drawable.pin_alert;
                color = null;
                break;

            // A way point with an empty direction suffix gets the same straight art as STRAIGHT.
            case "way_point_":
            case "way_point_STRAIGHT":
                id = R.drawable.way_point;
                break;
            case "way_point_LEFT":
                id = R.drawable.way_point_left;
                break;
            case "way_point_RIGHT":
                id = R.drawable.way_point_right;
                break;
            case "ic_point":
                id = R.drawable.ic_point;
                break;
            case "ic_point_cyan":
                id = R.drawable.ic_point;
                color = Color.CYAN;
                break;
            case "ic_point_yell":
                id = R.drawable.ic_point;
                color = Color.YELLOW;
                break;
        }
        // newDrawable().mutate() returns an instance whose state is not shared with other
        // drawables from the same resource. Without it, a later change to one marker could show on
        // every marker built from that id.
        if (color == null) {
            return ResourcesCompat.getDrawable(ctx.getResources(), id, null).getConstantState().newDrawable().mutate();
        } else return Utils.getColoredDrawable(ctx, id, color);
    }

    /**
     * Builds the icon variant on ic_pin. Only colour names and the ic_point names are recognised.
     * Pictogram and _lf/_rg names fall through to tinted ic_pin, or to an untinted one if the
     * color is null. Example: "pin_food" with a null color gives plain ic_pin, while "pin_poi"
     * gets the fixed tint 0xff003f7f instead of its own picture.
     */
    public static Drawable getIcon(Context ctx, String pin, Integer color) {
        int id = R.drawable.ic_pin;
        switch (pin == null ? "" : pin) {
            case "pin_yell":
                color = Color.YELLOW;
                break;
            case "pin_oran":
                color = 0xffff7000;
                break;
            case "pin_vio":
                color = Color.MAGENTA;
                break;
            case "pin_red":
                color = Color.RED;
                break;
            case "pin_green":
                color = Color.GREEN;
                break;
            case "pin_blue":
                color = Color.BLUE;
                break;
            case "pin_cyan":
                color = Color.CYAN;
                break;
            case "pin_gray":
                color = Color.GRAY;
                break;
            case "pin_poi":
                color = 0xff003f7f;
                break;

            case "ic_point":
                id = R.drawable.ic_point;
                break;
            case "ic_point_cyan":
                id = R.drawable.ic_point;
                color = Color.CYAN;
                break;
            case "ic_point_yell":
                id = R.drawable.ic_point;
                color = Color.YELLOW;
                break;
        }
        // This is the same split as in getPin: a null color returns an unshared copy of the
        // resource, and any other value goes through the tinting helper.
        if (color == null) {
            return ResourcesCompat.getDrawable(ctx.getResources(), id, null).getConstantState().newDrawable().mutate();
        } else return Utils.getColoredDrawable(ctx, id, color);
    }

    /**
     * Returns the horizontal anchor as a fraction of image width, where 0.5 is the centre. _lf
     * returns 1, which puts the right edge on the point so the image extends left, and _rg does
     * the opposite. Names ending in pivo return 0.33, so "pin2_pivo" sits a third of the way in
     * from the left. Null and every other name return 0.5.
     */
    public static float getAnchorU(String pin) {
        if (pin == null) return 0.5f;
        if (pin.endsWith("_lf")) return 1;
        if (pin.endsWith("_rg")) return 0;
        if (pin.endsWith("pivo")) return 0.33f;
        return 0.5f;
    }

    /**
     * Returns the vertical anchor as a fraction of image height. 1 puts the bottom edge, the tip
     * of a pin, on the location. The prefix checks give 0.5 to all ic_point and way_point names,
     * including ic_point_cyan and way_point_LEFT, so those images are centred on the point.
     */
    public static float getAnchorV(String pin) {
        if (pin == null) return 1;
        if (pin.startsWith("ic_point")) return 0.5f;
        if (pin.startsWith("way_point")) return 0.5f;
        return 1;
    }
}

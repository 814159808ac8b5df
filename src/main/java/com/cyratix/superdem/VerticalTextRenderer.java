/*
 * drawString and measureBounds start the pen half an em left and one em down. They then run a
 * per-character step (drawChar or expandBounds) followed by advance for each character.
 * CharEntry.findByText supplies the rotation and the em-scaled offsets; characters without an
 * entry are drawn upright. A rotated single-byte character pulls the pen back half an em, so it
 * takes half a cell.
 */
package com.cyratix.superdem;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.Log;

/**
 * Lays text out one character per em cell, moving pen down the page when vertical and across
 * otherwise. pen is the pen position and is changed in place by every call.
 */
public class VerticalTextRenderer {
    private boolean vertical=true;



    public VerticalTextRenderer(){
        initialize();
    }
    void initialize(){

    }
    /**
     * Counts as rotated only when an entry exists, its rotation is exactly 90, and the string
     * encodes to one byte in the platform charset. Multi-byte characters never qualify.
     */
    boolean isRotatedChar(String final_char){
        CharEntry entry=CharEntry.findByText(final_char);
        if(entry==null)return false;
        return (final_char.getBytes().length<2 && entry.rotation==90);
    }
    void drawChar(Canvas c,String final_char,PointF pen,Paint pt,boolean draw) {
        CharEntry entry= CharEntry.findByText(final_char);
        float em=pt.getFontSpacing();
        // Together with advance's full em, this nets half an em. Example, em 20: pen.y 100 moves
        // to 90, and advance then leaves it at 110 instead of 120.
        if (vertical && isRotatedChar(final_char)){
            pen.y-=em/2;
        }

        // In vertical mode, single-byte characters without an entry are nudged 0.2 em right, e.g.
        // 4 px at em 20.
        boolean shift_x=(vertical && entry==null && final_char.getBytes().length<2);


        float my_shift_x=shift_x ? 0.2f:0f;
        if (draw) {
            if(entry==null || !vertical) {
                Log.d("debug", "Vertical Text no Settings");
                c.drawText(final_char, pen.x +em * my_shift_x, pen.y, pt);
            }else {
                // save and restore confine the rotation, which pivots on the pen, to this
                // character.
                c.save();
                c.rotate(entry.rotation, pen.x, pen.y);
                c.drawText(final_char, pen.x + em * entry.offsetX, pen.y + em * entry.offsetY, pt);
                c.restore();
            }
        }
        // pen is moved even when draw is false, so measuring and drawing advance the pen the same
        // way.
        if (!vertical && isRotatedChar(final_char)){
            pen.x-=em/2;
        }

    }

    /**
     * Returns false only if advance fails; advance here always returns true.
     */
    public boolean drawString(Canvas c, String text, PointF pen, Paint pt,boolean draw){
        float em=pt.getFontSpacing();
        pen.x-=em/2.0;
        pen.y+=em;
        for(int i=0;i<text.length();i++){
            String final_char= text.charAt(i)+"";
            drawChar(c,final_char,pen,pt,draw);
            if(!advance(text,pen,pt,true)) return false;
        }

        return true;
    }
    /**
     * Without an entry, the box spans pen.x to pen.x+em and pen.y-em to pen.y. With an entry, the
     * right and vertical edges use the em-scaled offsets. shift is 0, so no padding is added.
     */
    void expandBounds(String final_char,PointF pen,Paint pt,RectF bounds){
        CharEntry entry= CharEntry.findByText(final_char);
        float em=pt.getFontSpacing();
        // Mirrors drawChar's vertical pull-up so measured positions follow drawn ones.
        if (vertical && isRotatedChar(final_char)){
            pen.y-=em/2;
        }

        float shift=0f;

        if(entry==null) {
            if (bounds.left > pen.x -shift) bounds.left = pen.x -shift;
            if (bounds.right < pen.x + em + shift) bounds.right = pen.x + em + shift;
            if (bounds.top > pen.y - em) bounds.top = pen.y - em;
            if (bounds.bottom < pen.y) bounds.bottom = pen.y;
        }else{
            if (bounds.left > pen.x - shift) bounds.left = pen.x - shift;
            if (bounds.right < pen.x + em * entry.offsetX + shift) bounds.right = pen.x + em * entry.offsetX + shift;
            if (bounds.top > pen.y +em * entry.offsetY - em) bounds.top = pen.y + em * entry.offsetY- em;
            if (bounds.bottom < pen.y + em * entry.offsetY) bounds.bottom = pen.y + em * entry.offsetY;

        }
    }
    RectF measureBounds(String text,PointF pen,Paint pt){

        float em=pt.getFontSpacing();
        // The large left and top and zero right and bottom let the first character set left and
        // top.
        RectF bounds = new RectF(99999f, 999999f, 0, 0);
        pen.x-=em/2.0;
        pen.y+=em;
        for(int i=0;i<text.length();i++){

            String final_char= text.charAt(i)+"";
            expandBounds(final_char,pen,pt,bounds);
            if(!advance(text,pen,pt,true)) return bounds;
        }
        // Forces at least one em of width, including for empty text.
        if(bounds.width()<em) bounds.right=bounds.left + em;
        return bounds;
    }


    // Moves the pen position to the next character cell.
    boolean advance(String text,PointF pen,Paint pt,boolean draw){
        float em=pt.getFontSpacing();
        if(vertical)pen.y+= em;
        else pen.x+= em;
        return true;
    }

}

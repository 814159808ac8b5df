package com.cyratix.superdem;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.Log;

/**
 * Lays text out one character per em cell, moving p0 down the page when vertical and across
 * otherwise. p0 is the pen position and is changed in place by every call.
 */
public class VerticalTextRenderer {
    private boolean vertical=true;



    public VerticalTextRenderer(){
        initialize();
    }
    void initialize(){

    }
    /**
     * True only for a character whose default-charset encoding is a single byte and whose
     * CharEntry has rotation 90.
     */
    boolean isRotatedChar(String final_char){
        CharEntry entry=CharEntry.findByText(final_char);
        if(entry==null)return false;
        return (final_char.getBytes().length<2 && entry.rotation==90);
    }
    void drawChar(Canvas c,String final_char,PointF p0,Paint pt,boolean draw) {
        CharEntry entry= CharEntry.findByText(final_char);
        float em=pt.getFontSpacing();
        // A rotated single-byte character starts half an em higher in a vertical column.
        if (vertical && isRotatedChar(final_char)){
            p0.y-=em/2;
        }

        // In vertical mode, single-byte characters without a CharEntry are nudged right by 0.2 em.
        boolean shift_x=(vertical && entry==null && final_char.getBytes().length<2);


        float my_shift_x=shift_x ? 0.2f:0f;
        if (draw) {
            if(entry==null || !vertical) {
                Log.d("debug", "Vertical Text no Settings");
                c.drawText(final_char, p0.x +em * my_shift_x, p0.y, pt);
            }else {
                c.save();
                c.rotate(entry.rotation, p0.x, p0.y);
                c.drawText(final_char, p0.x + em * entry.offsetX, p0.y + em * entry.offsetY, pt);
                c.restore();
            }
        }
        // p0 is moved even when draw is false, so measuring and drawing advance the pen the same
        // way.
        if (!vertical && isRotatedChar(final_char)){
            p0.x-=em/2;
        }

    }

    /**
     * Starts half an em left and one em down so the first cell's baseline sits inside the box.
     * Returns false only if advance refuses, which the advance shown here never does.
     */
    public boolean drawString(Canvas c, String text2, PointF p0, Paint pt,boolean draw){
        float em=pt.getFontSpacing();
        p0.x-=em/2.0;
        p0.y+=em;
        for(int i=0;i<text2.length();i++){
            String final_char= text2.charAt(i)+"";
            drawChar(c,final_char,p0,pt,draw);
            if(!advance(text2,p0,pt,true)) return false;
        }

        return true;
    }
    void expandBounds(String final_char,PointF p0,Paint pt,RectF bounds){
        CharEntry entry= CharEntry.findByText(final_char);
        float em=pt.getFontSpacing();
        if (vertical && isRotatedChar(final_char)){
            p0.y-=em/2;
        }

        float shift=0f;

        if(entry==null) {
            if (bounds.left > p0.x -shift) bounds.left = p0.x -shift;
            if (bounds.right < p0.x + em + shift) bounds.right = p0.x + em + shift;
            if (bounds.top > p0.y - em) bounds.top = p0.y - em;
            if (bounds.bottom < p0.y) bounds.bottom = p0.y;
        }else{
            if (bounds.left > p0.x - shift) bounds.left = p0.x - shift;
            if (bounds.right < p0.x + em * entry.offsetX + shift) bounds.right = p0.x + em * entry.offsetX + shift;
            if (bounds.top > p0.y +em * entry.offsetY - em) bounds.top = p0.y + em * entry.offsetY- em;
            if (bounds.bottom < p0.y + em * entry.offsetY) bounds.bottom = p0.y + em * entry.offsetY;

        }
    }
    RectF measureBounds(String text2,PointF p0,Paint pt){

        float em=pt.getFontSpacing();
        // Left and top start very large so the first character's edges replace them.
        RectF bounds = new RectF(99999f, 999999f, 0, 0);
        p0.x-=em/2.0;
        p0.y+=em;
        for(int i=0;i<text2.length();i++){

            String final_char= text2.charAt(i)+"";
            expandBounds(final_char,p0,pt,bounds);
            if(!advance(text2,p0,pt,true)) return bounds;
        }
        // Keeps the box at least one em wide.
        if(bounds.width()<em) bounds.right=bounds.left + em;
        return bounds;
    }


    // Moves the pen position to the next character cell.
    boolean advance(String text2,PointF p0,Paint pt,boolean draw){
        float em=pt.getFontSpacing();
        if(vertical)p0.y+= em;
        else p0.x+= em;
        return true;
    }

}

/*
 * Contract for a view that can be shown and hidden on request.
 */
package com.jalrevex.myview;

public interface ViewBaseAction
{
    void show();
    void hide();
}

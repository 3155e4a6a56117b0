/*
 * Stand-in for the tabs library ru.telepuzinator.tabs, which no registry serves: written from the
 * app's own calls.
 */
package ru.telepuzinator.tabs;

public interface OnTabChangeListener {
    void onTabChange(int newTab);
}

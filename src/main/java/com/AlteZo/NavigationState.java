package com.AlteZo;

/**
 * Navigation in progress from a dashboard tap: whether one is pending, and a count of steps.
 * The dashboard clears both after each launch.
 */
public class NavigationState {
    public static boolean pending;
    public static int counter;
}

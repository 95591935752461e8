/*
 * Capacitor plugin that MainActivity registers with the bridge ahead of HealthPlugin. Nothing in
 * the app calls a method of it, so it holds none; the bridge lists it under the name "Steps".
 */
package com.ixrodor.game;

import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "Steps")
public class StepsPlugin extends Plugin {}

package com.nokia.mid.ui;

/**
 * Stand-in for the Nokia UI API's DeviceControl, which no registry serves.
 * It stands for the phone's vibrator and lights: this emulated phone has
 * neither, so nothing vibrates and nothing lights.
 */
public class DeviceControl
{
        private DeviceControl()
        {
        }

        public static void startVibra(int frequency, long duration)
        {
        }

        public static void setLights(int num, int level)
        {
        }
}

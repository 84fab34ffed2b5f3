// Stand-in der Bukkit-API für BelreVel (stubs/): nur die vom Plugin genutzten Teile.
package org.bukkit;

public enum Sound {
    UI_TOAST_CHALLENGE_COMPLETE
}

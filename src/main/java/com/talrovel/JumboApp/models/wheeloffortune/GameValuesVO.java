/*
 * Serializable wrapper around one GameElement, the type of each entry in Game's values array.
 */
package com.talrovel.JumboApp.models.wheeloffortune;

import java.io.Serializable;

public class GameValuesVO implements Serializable{
    public GameElement element;
}

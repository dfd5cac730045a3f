package com.talrovel.JumboApp.models.wheeloffortune;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Element data with boxed flags; the JSON key value fills gameElementValue, and messages is kept
 * as an untyped Object.
 */
public class GameElement {
    public String currency;
    @JsonProperty("value")
    public String gameElementValue;
    public Boolean winnable;
    public String value_type;
    public Object messages;
    public Boolean win;
}

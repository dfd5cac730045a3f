package com.talrovel.JumboApp.models.wheeloffortune;

import com.talrovel.JumboApp.models.bonus.Coupon;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Serializable game response holding a login flag, an error key, the Game and a list of coupons.
 */
public class GameData implements Serializable{
    public boolean userIsLoggedIn;
    public String error_key;
    public Game game;
    public ArrayList<Coupon> coupons;
}

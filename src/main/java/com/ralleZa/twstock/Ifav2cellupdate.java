package com.ralleZa.twstock;

import org.json.JSONObject;

/**
 * Receives a quote answer of fav2cell: {"msgArray":[{...}]}.
 */
public interface Ifav2cellupdate {
    void cellupdate(JSONObject response);
}

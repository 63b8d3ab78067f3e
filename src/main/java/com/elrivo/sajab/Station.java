/*
 * Plain record mirroring one row of the station table in TableMain.
 */
package com.elrivo.sajab;

class Station {
    String name = "";
    String description = "";
    int kindex = 0;
    int status = 0;
    int ha = 0;
    int hb = 0;
    int price = 0;
    double latitude = 0;
    double longitude = 0;
    double multi = 0;
}

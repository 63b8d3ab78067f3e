/*
 * Plain record for one row of the local data table, filled by TableMain.
 */
package com.elrivo.sajab;

class Data {
    String cdate = "";
    String image = "";
    int station_index = 0;
    int kindex = 0;
    int reader_index = 0;
    int sent = 0;
    double ha = 0;
    double hb = 0;
    double value = 0;
}

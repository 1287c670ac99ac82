// Stand-in for the Baidu SDK (map): the "my location" data of the map overlay. Only its
// constructor is used.
package com.baidu.mapapi.map;

public class LocationData {
}

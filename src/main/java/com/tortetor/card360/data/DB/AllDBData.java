package com.tortetor.card360.data.DB;

//所有DB数据
public class AllDBData {
}

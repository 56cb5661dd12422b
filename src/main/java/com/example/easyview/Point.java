package com.example.easyview;

import android.graphics.PointF;

//浮点坐标
public class Point extends PointF {
}

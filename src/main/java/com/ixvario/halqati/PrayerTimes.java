package com.ixvario.halqati;

import java.util.Calendar;
import java.util.TimeZone;

/** Solar calculations for the 5 daily prayers. Times in local-civil hours. */
public class PrayerTimes {
    public static final int FAJR = 0, SUNRISE = 1, DHUHR = 2, ASR = 3, MAGHRIB = 4, ISHA = 5;
    public static final String[] NAMES = {"الفجر","الشروق","الظهر","العصر","المغرب","العشاء"};

    private static double dtr(double d){return d*Math.PI/180.0;}
    private static double rtd(double r){return r*180.0/Math.PI;}
    private static double sin(double d){return Math.sin(dtr(d));}
    private static double cos(double d){return Math.cos(dtr(d));}
    private static double tan(double d){return Math.tan(dtr(d));}
    private static double arcsin(double d){return rtd(Math.asin(d));}
    private static double arccos(double d){return rtd(Math.acos(d));}
    private static double arctan2(double y,double x){return rtd(Math.atan2(y,x));}
    private static double arccot(double x){return rtd(Math.atan2(1.0,x));}
    private static double fixH(double a){a=a-24*Math.floor(a/24);return a<0?a+24:a;}
    private static double fixA(double a){a=a-360*Math.floor(a/360);return a<0?a+360:a;}

    private static double julian(int y,int m,int d){
        // January and February count as months 13 and 14 of the prior year, so julian(2000,1,1)
        // gives 2451544.5.
        if(m<=2){y-=1;m+=12;}
        double A=Math.floor(y/100.0),B=2-A+Math.floor(A/4.0);
        return Math.floor(365.25*(y+4716))+Math.floor(30.6001*(m+1))+d+B-1524.5;
    }

    private static double[] sunPosition(double jd){
        double D=jd-2451545.0,g=fixA(357.529+0.98560028*D);
        double q=fixA(280.459+0.98564736*D),L=fixA(q+1.915*sin(g)+0.020*sin(2*g));
        double e=23.439-0.00000036*D,RA=arctan2(cos(e)*sin(L),cos(L))/15.0;
        // Returns {declination in degrees, equation of time in hours}.
        return new double[]{ arcsin(sin(e)*sin(L)), q/15.0-fixH(RA) };
    }

    private static double timeOfAngle(double angle,double t,double lat,double decl){
        // At high latitudes v can fall outside [-1,1], and arccos then returns NaN, which flows
        // into every time derived from it.
        double v=(-sin(angle)-sin(decl)*sin(lat))/(cos(decl)*cos(lat));
        return arccos(v)/15.0;
    }
    private static double asrTime(double f,double t,double lat,double decl){
        return timeOfAngle(-arccot(f+tan(Math.abs(lat-decl))),t,lat,decl);
    }

    /** returns {fajr,sunrise,dhuhr,asr,maghrib,isha} hours (local civil). */
    public static double[] times(int year,int month,int day,double lat,double lng){
        // The offset in effect at noon of the requested date, so a daylight-saving change counts.
        double tz=TimeZone.getDefault().getOffset(new java.util.GregorianCalendar(year,month-1,day,12,0).getTimeInMillis())/3600000.0;
        double jd=julian(year,month,day),jd2=jd-lng/360.0;
        double[] sp=sunPosition(jd2+0.5-tz/24.0);
        double decl=sp[0],noon=fixH(12-sp[1]-lng/15.0+tz);
        return new double[]{
           noon-timeOfAngle(19.5,noon,lat,decl),
           noon-timeOfAngle(0.833,noon,lat,decl),
           noon,
           noon+asrTime(1.0,noon,lat,decl),
           noon+timeOfAngle(0.833,noon,lat,decl),
           noon+timeOfAngle(17.5,noon,lat,decl)};
    }

    /** Epoch millis (device local calendar) for a prayer index on a given date. */
    public static long millisFor(int year,int month,int day,double lat,double lng,int which){
        double[] t=times(year,month,day,lat,lng);
        Calendar c=Calendar.getInstance();
        c.set(year,month-1,day,0,0,0); c.set(Calendar.MILLISECOND,0);
        // The hours are added to local midnight of the date. which must be 0..5. A time the day
        // doesn't have (NaN, where the sun never reaches the angle) gives 0, an instant long past,
        // so it is never scheduled.
        if (Double.isNaN(t[which])) return 0;
        return c.getTimeInMillis()+Math.round(t[which]*3600000.0);
    }
}

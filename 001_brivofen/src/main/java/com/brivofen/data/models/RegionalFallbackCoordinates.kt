/*
 * Maps two-letter region codes to one fixed, approximate center point per country or territory, so
 * that a caller without a precise location can still place something inside the right region. A
 * single read-only table is built the first time the object is used. The one public lookup
 * converts the incoming code to upper case and then reads that table. A null input and a code that
 * is not in the table both come back as null, so the caller must decide what happens when even
 * this fallback has no answer. Nothing changes after initialization, so lookups may be made in any
 * order and from any thread.
 */
package com.brivofen.data.models

/**
 * 国家/地区中心坐标表，用于兜底方案。
 */
object RegionalFallbackCoordinates {
    private val countryCenters = mapOf(
        "GB" to Pair(54.0, -2.0),
        "FR" to Pair(46.6, 2.2),
        "DE" to Pair(51.2, 10.4),
        "IT" to Pair(42.5, 12.5),
        "ES" to Pair(40.0, -4.0),
        "NL" to Pair(52.1, 5.3),
        "BE" to Pair(50.5, 4.5),
        "PL" to Pair(52.0, 19.0),
        "SE" to Pair(62.0, 15.0),
        "NO" to Pair(64.0, 12.0),
        "DK" to Pair(56.0, 10.0),
        "FI" to Pair(64.0, 26.0),
        "IS" to Pair(64.9, -19.0),
        "CH" to Pair(46.8, 8.2),
        "AT" to Pair(47.5, 14.5),
        "PT" to Pair(39.4, -8.2),
        "IE" to Pair(53.4, -8.2),
        "GR" to Pair(39.1, 21.8),
        "CZ" to Pair(49.8, 15.5),
        "RO" to Pair(46.0, 25.0),
        "UA" to Pair(49.0, 31.4),
        "RU" to Pair(61.5, 105.3),
        "CN" to Pair(35.9, 104.2),
        "JP" to Pair(36.2, 138.3),
        "KR" to Pair(36.5, 127.8),
        "IN" to Pair(20.6, 79.0),
        "SG" to Pair(1.4, 103.8),
        "TH" to Pair(15.9, 101.0),
        "VN" to Pair(14.1, 108.3),
        "ID" to Pair(-0.8, 113.9),
        "MY" to Pair(4.2, 101.9),
        "PH" to Pair(12.9, 121.8),
        "TR" to Pair(39.0, 35.2),          // 土耳其
        "IL" to Pair(31.0, 34.8),
        "SA" to Pair(24.0, 45.1),
        "AE" to Pair(24.0, 54.0),
        "HK" to Pair(22.4, 114.1),
        "TW" to Pair(23.7, 121.0),
        "US" to Pair(39.8, -98.6),
        "CA" to Pair(56.1, -106.3),
        "MX" to Pair(23.6, -102.6),
        "BR" to Pair(-14.2, -51.9),
        "AR" to Pair(-38.4, -63.6),
        "CL" to Pair(-35.7, -71.5),
        "CO" to Pair(4.6, -74.1),
        "PA" to Pair(8.5, -80.0),
        "ZA" to Pair(-30.6, 22.9),
        "NG" to Pair(9.1, 8.7),
        "KE" to Pair(-0.0, 37.9),
        "EG" to Pair(26.8, 30.8),
        "AU" to Pair(-25.3, 133.8),
        "NZ" to Pair(-40.9, 174.9),
        "AD" to Pair(42.5, 1.6),             // 安道尔
        "AF" to Pair(33.8, 66.0),            // 阿富汗
        "AG" to Pair(17.1, -61.8),           // 安提瓜和巴布达
        "AI" to Pair(18.2, -63.1),           // 安圭拉
        "AL" to Pair(41.1, 20.1),            // 阿尔巴尼亚
        "AM" to Pair(40.3, 44.9),            // 亚美尼亚
        "AO" to Pair(-12.3, 17.6),           // 安哥拉
        "AQ" to Pair(-80.6, 20.8),           // 南极洲
        "AS" to Pair(-14.3, -170.7),         // 美属萨摩亚
        "AW" to Pair(12.5, -70.0),           // 阿鲁巴
        "AX" to Pair(60.2, 19.9),            // 奥兰群岛
        "AZ" to Pair(40.3, 47.7),            // 阿塞拜疆
        "BA" to Pair(44.2, 17.8),            // 波黑
        "BB" to Pair(13.2, -59.6),           // 巴巴多斯
        "BD" to Pair(23.9, 90.2),            // 孟加拉
        "BF" to Pair(12.3, -1.8),            // 布基纳法索
        "BG" to Pair(42.8, 25.2),            // 保加利亚
        "BH" to Pair(26.1, 50.5),            // 巴林
        "BI" to Pair(-3.4, 29.9),            // 布隆迪
        "BJ" to Pair(9.6, 2.3),              // 贝宁
        "BL" to Pair(17.9, -62.8),           // 圣巴泰勒米
        "BM" to Pair(32.3, -64.8),           // 百慕大
        "BN" to Pair(4.5, 114.6),            // 文莱
        "BO" to Pair(-16.7, -64.7),          // 玻利维亚
        "BS" to Pair(24.7, -78.0),           // 巴哈马
        "BT" to Pair(27.4, 90.4),            // 不丹
        "BW" to Pair(-22.2, 23.8),           // 博茨瓦纳
        "BY" to Pair(53.5, 28.0),            // 白俄罗斯
        "BZ" to Pair(17.2, -88.7),           // 伯利兹
        "CD" to Pair(-2.9, 23.6),            // 刚果（金）
        "CF" to Pair(6.6, 20.5),             // 中非
        "CG" to Pair(-0.8, 15.2),            // 刚果（布）
        "CI" to Pair(7.6, -5.6),             // 科特迪瓦
        "CK" to Pair(-21.2, -159.8),         // 库克群岛
        "CM" to Pair(5.7, 12.7),             // 喀麦隆
        "CR" to Pair(10.0, -84.2),           // 哥斯达黎加
        "CU" to Pair(21.6, -79.0),           // 古巴
        "CV" to Pair(15.1, -23.6),           // 佛得角
        "CW" to Pair(12.2, -69.0),           // 库拉索
        "CY" to Pair(34.9, 33.0),            // 塞浦路斯
        "DJ" to Pair(11.8, 42.6),            // 吉布提
        "DM" to Pair(15.4, -61.4),           // 多米尼克
        "DO" to Pair(18.9, -70.5),           // 多米尼加
        "DZ" to Pair(28.1, 2.7),             // 阿尔及利亚
        "EC" to Pair(-1.4, -78.4),           // 厄瓜多尔
        "EE" to Pair(58.7, 25.8),            // 爱沙尼亚
        "EH" to Pair(24.2, -12.2),           // 西撒哈拉
        "ER" to Pair(15.4, 38.8),            // 厄立特里亚
        "ET" to Pair(8.6, 39.6),             // 埃塞俄比亚
        "FJ" to Pair(-17.8, 178.0),          // 斐济
        "FK" to Pair(-51.7, -58.8),          // 福克兰群岛
        "FM" to Pair(6.9, 158.2),            // 密克罗尼西亚
        "FO" to Pair(62.1, -7.0),            // 法罗群岛
        "GA" to Pair(-0.6, 11.8),            // 加蓬
        "GD" to Pair(12.1, -61.7),           // 格林纳达
        "GE" to Pair(42.2, 43.5),            // 格鲁吉亚
        "GG" to Pair(49.5, -2.6),            // 根西岛
        "GH" to Pair(8.0, -1.2),             // 加纳
        "GI" to Pair(36.1, -5.3),            // 直布罗陀
        "GL" to Pair(74.8, -41.4),           // 格陵兰
        "GM" to Pair(13.4, -15.4),           // 冈比亚
        "GN" to Pair(10.4, -10.9),           // 几内亚
        "GQ" to Pair(1.6, 10.5),             // 赤道几内亚
        "GS" to Pair(-54.4, -36.7),          // 南乔治亚岛
        "GT" to Pair(15.7, -90.4),           // 危地马拉
        "GU" to Pair(13.4, 144.8),           // 关岛
        "GW" to Pair(12.1, -14.9),           // 几内亚比绍
        "GY" to Pair(4.8, -59.0),            // 圭亚那
        "HM" to Pair(-53.1, 73.5),           // 赫德岛和麦克唐纳群岛
        "HN" to Pair(14.8, -86.6),           // 洪都拉斯
        "HR" to Pair(45.2, 16.4),            // 克罗地亚
        "HT" to Pair(18.9, -72.7),           // 海地
        "HU" to Pair(47.2, 19.4),            // 匈牙利
        "IM" to Pair(54.2, -4.5),            // 马恩岛
        "IO" to Pair(-7.3, 72.4),            // 英属印度洋领地
        "IQ" to Pair(33.0, 43.7),            // 伊拉克
        "IR" to Pair(32.6, 54.3),            // 伊朗
        "JE" to Pair(49.2, -2.1),            // 泽西岛
        "JM" to Pair(18.2, -77.3),           // 牙买加
        "JO" to Pair(31.2, 36.8),            // 约旦
        "KG" to Pair(41.5, 74.5),            // 吉尔吉斯斯坦
        "KH" to Pair(12.7, 104.9),           // 柬埔寨
        "KI" to Pair(1.8, -157.4),           // 基里巴斯
        "KM" to Pair(-11.7, 43.3),           // 科摩罗
        "KN" to Pair(17.3, -62.8),           // 圣基茨和尼维斯
        "KP" to Pair(40.2, 127.2),           // 朝鲜
        "KW" to Pair(29.3, 47.6),            // 科威特
        "KY" to Pair(19.3, -81.3),           // 开曼群岛
        "KZ" to Pair(48.2, 67.3),            // 哈萨克斯坦
        "LA" to Pair(18.5, 103.7),           // 老挝
        "LB" to Pair(33.9, 35.9),            // 黎巴嫩
        "LC" to Pair(13.9, -61.0),           // 圣卢西亚
        "LI" to Pair(47.1, 9.5),             // 列支敦士登
        "LK" to Pair(7.6, 80.7),             // 斯里兰卡
        "LR" to Pair(6.5, -9.3),             // 利比里亚
        "LS" to Pair(-29.6, 28.2),           // 莱索托
        "LT" to Pair(55.3, 23.9),            // 立陶宛
        "LU" to Pair(49.8, 6.1),             // 卢森堡
        "LV" to Pair(56.9, 24.9),            // 拉脱维亚
        "LY" to Pair(27.0, 18.0),            // 利比亚
        "MA" to Pair(29.8, -8.4),            // 摩洛哥
        "MC" to Pair(43.7, 7.4),             // 摩纳哥
        "MD" to Pair(47.2, 28.5),            // 摩尔多瓦
        "ME" to Pair(42.8, 19.2),            // 黑山
        "MF" to Pair(18.1, -63.1),           // 圣马丁（法国）
        "MG" to Pair(-19.4, 46.7),           // 马达加斯加
        "MH" to Pair(7.1, 171.2),            // 马绍尔群岛
        "MK" to Pair(41.6, 21.7),            // 北马其顿
        "ML" to Pair(17.3, -3.5),            // 马里
        "MM" to Pair(21.2, 96.5),            // 缅甸
        "MN" to Pair(46.8, 103.1),           // 蒙古
        "MO" to Pair(22.1, 113.6),           // 澳门
        "MP" to Pair(15.2, 145.7),           // 北马里亚纳群岛
        "MR" to Pair(20.3, -10.3),           // 毛里塔尼亚
        "MS" to Pair(16.7, -62.2),           // 蒙特塞拉特
        "MT" to Pair(35.9, 14.4),            // 马耳他
        "MU" to Pair(-20.3, 57.6),           // 毛里求斯
        "MV" to Pair(4.2, 73.5),             // 马尔代夫
        "MW" to Pair(-13.2, 34.3),           // 马拉维
        "MZ" to Pair(-17.3, 35.5),           // 莫桑比克
        "NA" to Pair(-22.1, 17.2),           // 纳米比亚
        "NC" to Pair(-21.3, 165.5),          // 新喀里多尼亚
        "NE" to Pair(17.4, 9.4),             // 尼日尔
        "NF" to Pair(-29.0, 168.0),          // 诺福克岛
        "NI" to Pair(12.8, -85.0),           // 尼加拉瓜
        "NP" to Pair(28.2, 83.9),            // 尼泊尔
        "NR" to Pair(-0.5, 166.9),           // 瑙鲁
        "NU" to Pair(-19.0, -169.9),         // 纽埃
        "OM" to Pair(20.6, 56.1),            // 阿曼
        "PE" to Pair(-9.2, -74.4),           // 秘鲁
        "PF" to Pair(-17.7, -149.4),         // 法属波利尼西亚
        "PG" to Pair(-6.6, 144.2),           // 巴布亚新几内亚
        "PK" to Pair(29.9, 69.3),            // 巴基斯坦
        "PM" to Pair(47.0, -56.3),           // 圣皮埃尔和密克隆群岛
        "PN" to Pair(-24.4, -128.3),         // 皮特凯恩群岛
        "PR" to Pair(18.2, -66.5),           // 波多黎各
        "PS" to Pair(31.9, 35.3),            // 巴勒斯坦
        "PW" to Pair(7.5, 134.6),            // 帕劳
        "PY" to Pair(-23.2, -58.4),          // 巴拉圭
        "QA" to Pair(25.3, 51.2),            // 卡塔尔
        "RS" to Pair(44.2, 20.8),            // 塞尔维亚
        "RW" to Pair(-2.0, 29.9),            // 卢旺达
        "SB" to Pair(-9.6, 160.2),           // 所罗门群岛
        "SC" to Pair(-4.7, 55.5),            // 塞舌尔
        "SD" to Pair(16.0, 29.9),            // 苏丹
        "SH" to Pair(-16.0, -5.7),           // 圣赫勒拿
        "SI" to Pair(46.1, 14.8),            // 斯洛文尼亚
        "SK" to Pair(48.7, 19.5),            // 斯洛伐克
        "SL" to Pair(8.6, -11.8),            // 塞拉利昂
        "SM" to Pair(43.9, 12.4),            // 圣马力诺
        "SN" to Pair(14.4, -14.5),           // 塞内加尔
        "SO" to Pair(4.7, 45.7),             // 索马里
        "SR" to Pair(4.1, -55.9),            // 苏里南
        "SS" to Pair(7.3, 30.3),             // 南苏丹
        "ST" to Pair(0.2, 6.6),              // 圣多美和普林西比
        "SV" to Pair(13.7, -88.9),           // 萨尔瓦多
        "SX" to Pair(18.0, -63.1),           // 圣马丁（荷兰）
        "SY" to Pair(35.0, 38.5),            // 叙利亚
        "SZ" to Pair(-26.6, 31.5),           // 斯威士兰
        "TC" to Pair(21.8, -71.7),           // 特克斯和凯科斯群岛
        "TD" to Pair(15.3, 18.6),            // 乍得
        "TF" to Pair(-49.3, 69.5),           // 法国南部领地
        "TG" to Pair(8.5, 1.0),              // 多哥
        "TJ" to Pair(38.5, 71.0),            // 塔吉克斯坦
        "TL" to Pair(-8.8, 125.9),           // 东帝汶
        "TM" to Pair(39.1, 59.4),            // 土库曼斯坦
        "TN" to Pair(34.1, 9.5),             // 突尼斯
        "TO" to Pair(-21.2, -175.2),         // 汤加
        "TT" to Pair(10.4, -61.3),           // 特立尼达和多巴哥
        "TV" to Pair(-8.5, 179.2),           // 图瓦卢
        "TZ" to Pair(-6.3, 34.8),            // 坦桑尼亚
        "UG" to Pair(1.3, 32.4),             // 乌干达
        "UM" to Pair(5.9, -162.1),           // 美国本土外小岛屿
        "UY" to Pair(-32.8, -56.0),          // 乌拉圭
        "UZ" to Pair(41.8, 63.1),            // 乌兹别克斯坦
        "VA" to Pair(41.9, 12.5),            // 梵蒂冈城国
        "VC" to Pair(13.3, -61.2),           // 圣文森特
        "VE" to Pair(7.1, -66.2),            // 委内瑞拉
        "VG" to Pair(18.4, -64.6),           // 英属维尔京群岛
        "VI" to Pair(17.7, -64.8),           // 美属维尔京群岛
        "VU" to Pair(-15.2, 166.9),          // 瓦努阿图
        "WF" to Pair(-13.3, -176.2),         // 瓦利斯和富图纳
        "WS" to Pair(-13.6, -172.4),         // 萨摩亚
        "XK" to Pair(42.6, 20.9),            // 科索沃
        "YE" to Pair(15.9, 47.5),            // 也门
        "ZM" to Pair(-13.5, 27.8),           // 赞比亚
        "ZW" to Pair(-19.0, 29.9)            // 津巴布韦
    )

    /**
     * 根据国家代码获取中心坐标
     * @param countryCode 国家代码（不区分大小写）
     * @return 坐标 Pair(lat, lon) 或 null
     */
    fun getCountryCenter(countryCode: String?): Pair<Double, Double>? {
        // A null argument stops here and returns null through the elvis operator, so no exception
        // is raised. Kotlin's uppercase() uses an invariant locale, so "tr" becomes "TR" even on a
        // device whose default locale has its own rules for the letter i. The code is not trimmed
        // and its length is not checked. So " gb" or "GB " miss the table and end up as null.
        // Three-letter forms such as "GBR" miss the same way, and so do aliases such as "uk",
        // which becomes "UK", a key that does not exist. An empty string also finds no key and
        // gives null.
        val code = countryCode?.uppercase() ?: return null
        // The plain map lookup returns the stored Pair, or null for any key that is not present.
        // For example, getCountryCenter("gb") upper-cases to "GB" and returns (54.0, -2.0).
        // getCountryCenter("Fr") becomes "FR" and returns (46.6, 2.2). getCountryCenter("ZZ")
        // returns null. Callers that destructure the result as (lat, lon) must follow the
        // first-latitude order. Swapping the two values would move most points to a different
        // place on the map, or out of the valid latitude range of -90 to 90.
        return countryCenters[code]
    }
}

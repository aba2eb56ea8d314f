/*
 * Maps the numeric ATTL codes of S-57 and inland ENC feature attributes to enum constants, each
 * carrying its code and a letter for its value type. On class load, a static block fills one
 * lookup map: first with each constant's own code, then with extra inland codes from
 * INLAND_ALIASES that point at constants already in the list. fromCode is the only lookup path and
 * never returns null. Any code the map lacks resolves to UNKATT.
 */
package chart.s57;

import java.util.HashMap;

/**
 * S-57 feature attributes (IHO S-57 attribute catalogue, plus the inland ENC attributes the
 * symbol table reads), each with its ATTL code and value type: E enumerated, L list of
 * enumerations, F float, I integer, A coded string, S free text. UNKATT holds attributes whose
 * code is not in the catalogue.
 */
public enum AttributeCode {
	/**
	 * Declaration order only sets ordinal(). Lookups go through code, so the codes need not be
	 * contiguous: the list jumps from 192 to 300, 400 and 17050.
	 */
	AGENCY(1, 'A'), BCNSHP(2, 'E'), BUISHP(3, 'E'), BOYSHP(4, 'E'), BURDEP(5, 'F'), CALSGN(6, 'S'),
	CATAIR(7, 'L'), CATACH(8, 'L'), CATBRG(9, 'L'), CATBUA(10, 'E'), CATCBL(11, 'E'), CATCAN(12, 'E'),
	CATCAM(13, 'E'), CATCHP(14, 'E'), CATCOA(15, 'E'), CATCTR(16, 'E'), CATCON(17, 'E'), CATCOV(18,
	'E'), CATCRN(19, 'E'), CATDAM(20, 'E'), CATDIS(21, 'E'), CATDOC(22, 'E'), CATDPG(23, 'L'),
	CATFNC(24, 'E'), CATFRY(25, 'E'), CATFIF(26, 'E'), CATFOG(27, 'E'), CATFOR(28, 'E'), CATGAT(29,
	'E'), CATHAF(30, 'L'), CATHLK(31, 'L'), CATICE(32, 'E'), CATINB(33, 'E'), CATLND(34, 'L'),
	CATLMK(35, 'L'), CATLAM(36, 'E'), CATLIT(37, 'L'), CATMFA(38, 'E'), CATMPA(39, 'L'), CATMOR(40,
	'E'), CATNAV(41, 'E'), CATOBS(42, 'E'), CATOFP(43, 'L'), CATOLB(44, 'E'), CATPLE(45, 'E'),
	CATPIL(46, 'E'), CATPIP(47, 'L'), CATPRA(48, 'E'), CATPYL(49, 'E'), CATQUA(50, 'E'), CATRAS(51,
	'E'), CATRTB(52, 'E'), CATROS(53, 'L'), CATTRK(54, 'E'), CATRSC(55, 'L'), CATREA(56, 'L'),
	CATROD(57, 'E'), CATRUN(58, 'E'), CATSEA(59, 'E'), CATSLC(60, 'E'), CATSIT(61, 'L'), CATSIW(62,
	'L'), CATSIL(63, 'E'), CATSLO(64, 'E'), CATSCF(65, 'L'), CATSPM(66, 'L'), CATTSS(67, 'E'),
	CATVEG(68, 'L'), CATWAT(69, 'E'), CATWED(70, 'E'), CATWRK(71, 'E'), CATZOC(72, 'E'), $SPACE(73,
	'E'), $CHARS(74, 'A'), COLOUR(75, 'L'), COLPAT(76, 'L'), COMCHA(77, 'A'), $CSIZE(78, 'F'),
	CPDATE(79, 'A'), CSCALE(80, 'I'), CONDTN(81, 'E'), CONRAD(82, 'E'), CONVIS(83, 'E'), CURVEL(84,
	'F'), DATEND(85, 'A'), DATSTA(86, 'A'), DRVAL1(87, 'F'), DRVAL2(88, 'F'), DUNITS(89, 'E'),
	ELEVAT(90, 'F'), ESTRNG(91, 'F'), EXCLIT(92, 'E'), EXPSOU(93, 'E'), FUNCTN(94, 'L'), HEIGHT(95,
	'F'), HUNITS(96, 'E'), HORACC(97, 'F'), HORCLR(98, 'F'), HORLEN(99, 'F'), HORWID(100, 'F'),
	ICEFAC(101, 'F'), INFORM(102, 'S'), JRSDTN(103, 'E'), $JUSTH(104, 'E'), $JUSTV(105, 'E'),
	LIFCAP(106, 'F'), LITCHR(107, 'E'), LITVIS(108, 'L'), MARSYS(109, 'E'), MLTYLT(110, 'I'),
	NATION(111, 'A'), NATCON(112, 'L'), NATSUR(113, 'L'), NATQUA(114, 'L'), NMDATE(115, 'A'),
	OBJNAM(116, 'S'), ORIENT(117, 'F'), PEREND(118, 'A'), PERSTA(119, 'A'), PICREP(120, 'S'),
	PILDST(121, 'S'), PRCTRY(122, 'A'), PRODCT(123, 'L'), PUBREF(124, 'S'), QUASOU(125, 'L'),
	RADWAL(126, 'A'), RADIUS(127, 'F'), RECDAT(128, 'A'), RECIND(129, 'A'), RYRMGV(130, 'A'),
	RESTRN(131, 'L'), SCAMAX(132, 'I'), SCAMIN(133, 'I'), SCVAL1(134, 'I'), SCVAL2(135, 'I'),
	SECTR1(136, 'F'), SECTR2(137, 'F'), SHIPAM(138, 'A'), SIGFRQ(139, 'I'), SIGGEN(140, 'E'),
	SIGGRP(141, 'A'), SIGPER(142, 'F'), SIGSEQ(143, 'A'), SOUACC(144, 'F'), SDISMX(145, 'I'),
	SDISMN(146, 'I'), SORDAT(147, 'A'), SORIND(148, 'A'), STATUS(149, 'L'), SURATH(150, 'S'),
	SUREND(151, 'A'), SURSTA(152, 'A'), SURTYP(153, 'L'), $SCALE(154, 'F'), $SCODE(155, 'A'),
	TECSOU(156, 'L'), $TXSTR(157, 'S'), TXTDSC(158, 'S'), TS_TSP(159, 'A'), TS_TSV(160, 'A'),
	T_ACWL(161, 'E'), T_HWLW(162, 'A'), T_MTOD(163, 'E'), T_THDF(164, 'A'), T_TINT(165, 'I'),
	T_TSVL(166, 'A'), T_VAHC(167, 'A'), TIMEND(168, 'A'), TIMSTA(169, 'A'), $TINTS(170, 'E'),
	TOPSHP(171, 'E'), TRAFIC(172, 'E'), VALACM(173, 'F'), VALDCO(174, 'F'), VALLMA(175, 'F'),
	VALMAG(176, 'F'), VALMXR(177, 'F'), VALNMR(178, 'F'), VALSOU(179, 'F'), VERACC(180, 'F'),
	VERCLR(181, 'F'), VERCCL(182, 'F'), VERCOP(183, 'F'), VERCSA(184, 'F'), VERDAT(185, 'E'),
	VERLEN(186, 'F'), WATLEV(187, 'E'), CAT_TS(188, 'E'), PUNITS(189, 'E'), CLSDEF(190, 'S'),
	CLSNAM(191, 'S'), SYMINS(192, 'S'), NINFOM(300, 'S'), NOBJNM(301, 'S'), NPLDST(302, 'S'),
	$NTXST(303, 'S'), NTXTDS(304, 'S'), HORDAT(400, 'E'), POSACC(401, 'F'), QUAPOS(402, 'E'),
	ADDMRK(17050, 'L'), CATBNK(17051, 'E'), CATNMK(17052, 'E'), CLSDNG(17055, 'E'), DIRIMP(17056, 'L'),
	DISBK1(17057, 'F'), DISBK2(17058, 'F'), DISIPU(17059, 'F'), DISIPD(17060, 'F'), ELEVA1(17061, 'F'),
	ELEVA2(17062, 'F'), FNCTNM(17063, 'E'), WTWDIS(17064, 'F'), BUNVES(17065, 'E'), CATBRT(17066, 'L'),
	CATBUN(17067, 'L'), CATCCL(17068, 'L'), CATCOM(17069, 'L'), CATHBR(17070, 'L'), CATRFD(17071, 'L'),
	CATTML(17072, 'L'), COMCTN(17073, 'S'), HORCLL(17074, 'F'), HORCLW(17075, 'F'), TRSHGD(17076, 'L'),
	/**
	 * UNKATT has code 0, so fromCode(0) finds UNKATT in the map and gives the same result as an
	 * unknown code.
	 */
	UNLOCD(17077, 'S'), CATWWM(17112, 'E'), UNKATT(0, 'S');

	/** Inland ENC codes (17000 range) of attributes that exist in the maritime catalogue. */
	private static final String INLAND_ALIASES = "17000 CATACH 17001 CATDIS 17002 CATSIT 17003 CATSIW 17004 RESTRN "
			+ "17005 VERDAT 17006 CATBRG 17007 CATFRY 17008 CATHAF 17009 MARSYS 17010 CATCHP 17011 CATLAM 17012 CATSLC "
			+ "17101 CATCBL 17102 CATHLK 17103 HUNITS 17104 WATLEV";

	/**
	 * Filled once during class initialisation and afterwards only read by fromCode.
	 */
	private static final HashMap<Integer, AttributeCode> byCode = new HashMap<>();

	static {
		// The map is filled here, not in the constructor, because enum constants are built before
		// the later static fields. byCode is still null while the constructors run.
		for (AttributeCode attribute : values()) {
			byCode.put(attribute.code, attribute);
		}
		// The string alternates code and constant name, so i steps by 2. For example, "17000
		// CATACH" maps 17000 to the same constant as code 8. A name that matches no constant makes
		// valueOf throw, and class initialisation fails. The aliases go in after the catalogue
		// codes, so an alias code equal to a catalogue code would replace that entry.
		String[] aliases = INLAND_ALIASES.split(" ");
		for (int i = 0; i < aliases.length; i += 2) {
			byCode.put(Integer.parseInt(aliases[i]), valueOf(aliases[i + 1]));
		}
	}

	/** The ATTL code. */
	public final int code;
	/** The value type letter (E, L, F, I, A or S). */
	public final char type;

	/**
	 * The type letter is stored as given; nothing here checks it against E, L, F, I, A or S.
	 */
	AttributeCode(int code, char type) {
		this.code = code;
		this.type = type;
	}

	/** The attribute for an ATTL code; UNKATT for a code outside the catalogue. */
	public static AttributeCode fromCode(int code) {
		// An unknown or negative code gives null from the map, which is turned into UNKATT instead
		// of an exception.
		AttributeCode attribute = byCode.get(code);
		return attribute != null ? attribute : UNKATT;
	}
}

package unnamed;

/***************************************************************************
* StarCatalog : the owner type ElementComparator names (a list of star rows
* ordered by element 4). No step of the program keeps such a catalog, so it
* has no members.
***************************************************************************/
class StarCatalog
{
}
